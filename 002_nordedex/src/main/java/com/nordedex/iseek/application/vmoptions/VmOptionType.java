/*
 * Converts one kind of VM option between a typed value and its text.
 */
package com.nordedex.iseek.application.vmoptions;

public interface VmOptionType<E> {
    E parseOption(String input) throws VmOptionsUtils.VmOptionWasMalformedException;
    String formatOption(E value);
}
