package com.nordedex.iseek.license.registration;

public enum RegistrationResult {
    Registered,
    DidntRegister,
    RegisteredForFuture,
    RegisteredButRestartRequired,
    RegisteredButQueued,
    Canceled       //the registration option dialog was canceled by the user
}
