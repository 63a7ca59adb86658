/*
 * Storage device subtype naming its code module and program id.
 */
package com.fentanix.api.admin;

public interface CmCustomStorageDevice extends CmStorageDevice {

    CodeModule get_CodeModule();

    String get_ProgId();
}
