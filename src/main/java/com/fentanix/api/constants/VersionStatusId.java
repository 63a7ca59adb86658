package com.fentanix.api.constants;

import com.fentanix.api.util.Id;

/**
 * Ids of the version states a security template applies to. The values are name-based:
 * each is the type-3 UUID of the qualified field name, so they never change and never collide.
 */
public final class VersionStatusId {

    private VersionStatusId() {
    }

    public static final Id RELEASED = new Id("{F5D324E1-598A-31C4-937F-F05E40D3D5E6}");
    public static final Id IN_PROCESS = new Id("{D3D02416-DB86-3635-A84F-597EC77F518C}");
    public static final Id RESERVATION = new Id("{4DB3FA93-0873-3000-A5EF-6C03C4DCD902}");
    public static final Id SUPERSEDED = new Id("{A529FE76-B08A-3CE3-AE41-35737604DA82}");
}
