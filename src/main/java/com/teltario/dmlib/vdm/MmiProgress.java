package com.teltario.dmlib.vdm;

/**
 * MmiProgress is the part of MMI subsystem interface that handles
 * progress dialog requests from the VDM, for use in MMI Alert Display.
 */
public interface MmiProgress
{
    /**
     * currentStep counts toward the totalSteps given to MmiFactory.createProgress.
     */
    public void update(int currentStep, int timeEstimate);
}
