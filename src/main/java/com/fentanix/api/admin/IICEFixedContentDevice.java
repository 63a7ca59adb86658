/*
 * Fixed content device subtype exposing a user name, a server URL and a repository name.
 */
package com.fentanix.api.admin;

public interface IICEFixedContentDevice extends FixedContentDevice {

    String get_CFSUserName();

    String get_IICEConfigurationServerURL();

    String get_SourceRepositoryName();
}
