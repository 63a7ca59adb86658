package com.fentanix.apiimpl.core;

/**
 * An engine object of the CmSweepAction class.
 */
public class CmSweepActionImpl extends ActionImpl {
}
