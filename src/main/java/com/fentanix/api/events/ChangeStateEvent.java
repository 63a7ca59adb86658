/*
 * ObjectChangeEvent that also reports which lifecycle operation flags applied.
 */
package com.fentanix.api.events;

import com.fentanix.api.constants.LifecycleChangeFlags;

public interface ChangeStateEvent extends ObjectChangeEvent {

    LifecycleChangeFlags get_LifecycleOperation();
}
