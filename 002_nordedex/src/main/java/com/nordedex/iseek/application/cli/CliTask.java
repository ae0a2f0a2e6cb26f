package com.nordedex.iseek.application.cli;

public interface CliTask {
    // Marker interface
}
