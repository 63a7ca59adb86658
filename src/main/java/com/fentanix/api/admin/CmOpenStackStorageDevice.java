/*
 * Storage device subtype exposing connection URLs, user name, container name and a certificate
 * validation switch.
 */
package com.fentanix.api.admin;

public interface CmOpenStackStorageDevice extends CmStorageDevice {

    String get_DeviceConnectionURL();

    String get_DeviceUserName();

    Boolean get_HttpsCertValidationEnabled();

    String get_OpenStackAuthenticationURL();

    String get_OpenStackContainerName();
}
