package com.nordedex.security.gui;

/**
 * interface that allows report back of operation status to interested parties
 */
public interface MessageListener {

    public void reportMessage(String string);

}
