/*
 * Independently persistable policy exposing a completion wait interval and a disposition rule
 * string.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface CmAuditDispositionPolicy extends IndependentlyPersistableObject {

    Integer get_CompletionWaitInterval();

    String get_DispositionRule();
}
