package com.nordedex.iseek.application.isul;

import com.nordedex.iseek.application.a.HeartbeatTask;

/**
 * Runs the background activation check of the license manager.
 */
public class BackgroundPhoneHomeAction extends HeartbeatTask {
    private IsulLicenseManager controller;

    BackgroundPhoneHomeAction(IsulLicenseManager controller) {
        this.controller = controller;
    }

    @Override
    public void schedule() {
        controller.runBackgroundCheck();
    }
}
