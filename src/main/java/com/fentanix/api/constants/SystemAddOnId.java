/*
 * Gathers fixed Id constants for the system add-ons, each built once from a braced UUID string
 * when the class initializes. The class holds no state and has no instances, so callers read the
 * constants directly.
 */
package com.fentanix.api.constants;

import com.fentanix.api.util.Id;

/**
 * Ids of the system add-ons. The values are name-based: each is the type-3 UUID of the
 * qualified field name, so they never change and never collide.
 */
public final class SystemAddOnId {

    /**
     * Private and empty, so the class stays a holder of constants and cannot be instantiated from
     * outside.
     */
    private SystemAddOnId() {
    }

    /**
     * All seventeen constants are created in declaration order during class initialization; if any
     * Id constructor call threw, the class would fail to load and none of the constants could be
     * used.
     */
    public static final Id CONTENT_ENGINE_BASE = new Id("{8FCA58CB-DD46-36D6-9BE5-B7FA9CB2F1B5}");
    public static final Id CFS_IS = new Id("{0512459C-AE9F-3299-9CFD-DCA9B5E9A70C}");
    public static final Id CFS_ICI_LOCKDOWN = new Id("{B17C9111-07D2-35CF-B790-846EA4FB91E1}");
    public static final Id PROCESS_ENGINE = new Id("{6920EB8C-D25C-3EBA-842F-814867AED81E}");
    public static final Id APPLICATION_BASE = new Id("{C5B6818F-8456-3B6A-9AD9-6CC724A659DB}");
    public static final Id PUBLISHING = new Id("{09A24CED-FB14-3674-8837-680FFDB16583}");
    public static final Id DITA_PUBLISHING = new Id("{3C57EC2A-9483-3D55-916F-B1B5FB10CBE5}");
    public static final Id STORED_SEARCH = new Id("{019A33BA-9681-3E8E-8B12-7150E4EA953A}");
    public static final Id WORKPLACE_BASE = new Id("{5C73DC28-85C2-3B9D-8C4E-4A10BB660CD1}");
    public static final Id WORKPLACE_TEMPLATES = new Id("{5DC3C9AE-016A-3F03-B81F-615B18751F7B}");
    public static final Id WORKPLACE_EMAIL = new Id("{0B7CF2BD-B31D-333E-9CD0-65F305E961DF}");
    public static final Id WORKPLACE_ROLES = new Id("{F601795A-C1C9-327C-B442-F5AEC65C772D}");
    public static final Id WORKPLACE_FORMS = new Id("{571388A0-7E44-3E5C-94FB-EA544CDC4AA8}");
    public static final Id WORKPLACE_XT_EXTENSIONS = new Id("{7209C44D-8FB9-3A8A-A015-2765959E16BD}");
    public static final Id THUMBNAIL_EXTENSIONS = new Id("{EBAED1FD-B3DF-368E-BBE0-08A64BD2E038}");
    public static final Id SOCIAL_COLLABORATION_DOCUMENT_REVIEW_EXTENSIONS = new Id("{F1F935CD-CED3-303E-8973-87EC52281060}");
    public static final Id SOCIAL_COLLABORATION_NOTIFICATION_EXTENSIONS = new Id("{4D516637-A59B-309A-9BBA-49ABEBE48051}");
}
