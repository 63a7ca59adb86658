/*
 * Holds fixed catalogues of access permissions, one array per kind of class, and picks the right
 * catalogue for a class held in an object store cache. Each entry carries a PermissionType, an int
 * bit mask and two resource keys, which SupportedLocales turns into localized text only when a
 * getter asks. Class initialization builds every array from literal or computed masks, then the
 * static block fills permissionMap from symbolic class names to arrays, with several names sharing
 * one array. getClassPermissionsInfo resolves the given class, walks up its superclass chain until
 * a symbolic name matches a map key, and falls back to the default array when none does.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.AccessRight;
import com.fentanix.api.constants.PermissionType;
import com.fentanix.api.util.Id;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Static catalogue of the access permissions offered for each kind of class. Each entry pairs a
 * PermissionType, an int access mask and two resource keys that become localized text only when
 * asked for. Instances are created only inside this class, and callers reach the tables through
 * getClassPermissionsInfo by symbolic class name.
 */
public class AccessPermissionInfo
{
  /**
   * Computed from AccessRight values at class initialization, not written as a literal, so it
   * follows the library's bit values. Adding with + gives the same result as a bitwise OR only
   * while every listed right is a distinct single bit. A right listed twice, or two rights sharing
   * a bit, would carry into some other bit. g_rgapiRecoveryBin reads it by simple name, so it must
   * stay declared above that array.
   */
  public static final int LEVEL_FULL_CONTROL_RECOVERY_BIN = AccessRight.READ.getValue() + AccessRight.WRITE.getValue() + AccessRight.CREATE_CHILD.getValue() + AccessRight.DELETE.getValue() + AccessRight.READ_ACL.getValue() + AccessRight.WRITE_ACL.getValue() + AccessRight.WRITE_OWNER.getValue();
  /**
   * The recovery-bin level without CREATE_CHILD. The same rule about + versus OR applies, and it
   * must stay declared above g_rgapiRecoveryItem, which reads it.
   */
  public static final int LEVEL_FULL_CONTROL_RECOVERY_ITEM = AccessRight.READ.getValue() + AccessRight.WRITE.getValue() + AccessRight.DELETE.getValue() + AccessRight.READ_ACL.getValue() + AccessRight.WRITE_ACL.getValue() + AccessRight.WRITE_OWNER.getValue();
  /**
   * Assigned only by the constructor, since no method writes it afterwards. Every table holds
   * exactly one LEVEL_DEFAULT row, plus RIGHT rows, and one or more LEVEL rows in all tables but
   * Marking. RIGHT_INHERIT_ONLY rows appear only in the Default, Folder, Document, CustomObject
   * and CmAbstractPersistable tables.
   */
  private PermissionType eType;
  /**
   * In every table here a RIGHT or RIGHT_INHERIT_ONLY mask is a single bit. A LEVEL or
   * LEVEL_DEFAULT mask is the union of one or more bits.
   */
  private int grfMask;
  /**
   * These hold resource keys, not display text. getText resolves them on every getter call, so the
   * result follows whatever SupportedLocales returns at that moment.
   */
  private String uiNameResource;
  /**
   * Read only by getDescriptiveText, just as uiNameResource is read only by getDisplayName. The
   * two keys are therefore resolved by separate calls, and either can be changed in a table row
   * without touching the other.
   */
  private String uiDescResource;
  /**
   * Resource keys passed to SupportedLocales; each value equals its constant's name. The tables
   * below spell these strings out as literals, so renaming or changing a constant here does not
   * change any table entry.
   */
  static final String IDS_SEC_ACCESS_FULL_CONTROL = "IDS_SEC_ACCESS_FULL_CONTROL";
  /**
   * FULL_CONTROL is the first row of every table, with a mask that differs per table. It is 998903
   * in the five document-style tables (DocumentState, both security templates, Versionable and
   * Document) and 995587 in Default and CmAbstractPersistable. It is 995603 in CustomObject and
   * the four tables that copy its levels, and a single other value in the rest, such as 569769984
   * for ObjectStore. These constants are package-private, so only classes in this package can name
   * them.
   */
  static final String IDS_SEC_ACCESS_FULL_CONTROL_DESC = "IDS_SEC_ACCESS_FULL_CONTROL_DESC";
  /**
   * Used twice in each document-style table: as a LEVEL row with mask 132595 and as a RIGHT row
   * with bit 64, so a lookup by key alone finds two rows. CustomObject and CmAbstractPersistable
   * offer bit 64 under this key only as RIGHT_INHERIT_ONLY.
   */
  static final String IDS_SEC_ACCESS_MINOR_VERSION = "IDS_SEC_ACCESS_MINOR_VERSION";
  /**
   * One description key serves both the MINOR_VERSION level and the single bit 64, so both rows
   * ask SupportedLocales for the same key.
   */
  static final String IDS_SEC_ACCESS_MINOR_VERSION_DESC = "IDS_SEC_ACCESS_MINOR_VERSION_DESC";
  /**
   * Labels the LEVEL mask 132599, which is 132595 plus bit 4, and the RIGHT bit 4 itself. The
   * level also contains bit 64 (132599 & 64 = 64), so it covers the minor-version bit as well.
   */
  static final String IDS_SEC_ACCESS_MAJOR_VERSION = "IDS_SEC_ACCESS_MAJOR_VERSION";
  static final String IDS_SEC_ACCESS_MAJOR_VERSION_DESC = "IDS_SEC_ACCESS_MAJOR_VERSION_DESC";
  /**
   * Used only for LEVEL rows, never as a RIGHT. Every table except ObjectStore, Marking, Domain,
   * CmRecoveryBin and CmRecoveryItem has a WRITE level, and its mask differs per table, for
   * example 131331 in Default against 135159 in Folder.
   */
  static final String IDS_SEC_ACCESS_WRITE = "IDS_SEC_ACCESS_WRITE";
  static final String IDS_SEC_ACCESS_WRITE_DESC = "IDS_SEC_ACCESS_WRITE_DESC";
  /**
   * Names three kinds of row: LEVEL_DEFAULT 131201 in the document-style tables and Annotation,
   * RIGHT 128 in those same tables, and RIGHT_INHERIT_ONLY 128 in CustomObject and
   * CmAbstractPersistable. The level mask minus READ (131201 - 131073) leaves exactly bit 128.
   */
  static final String IDS_SEC_ACCESS_VIEW_CONTENT = "IDS_SEC_ACCESS_VIEW_CONTENT";
  static final String IDS_SEC_ACCESS_VIEW_CONTENT_DESC = "IDS_SEC_ACCESS_VIEW_CONTENT_DESC";
  /**
   * Labels a level only, never a right. Its mask is 131073 (131072 + 1), except in CmRecoveryBin
   * and CmRecoveryItem, where it is 1. With mask 131073 it is the LEVEL_DEFAULT row in ten tables,
   * and a plain LEVEL beside a VIEW_CONTENT default in the document-style tables and Annotation.
   */
  static final String IDS_SEC_ACCESS_READ = "IDS_SEC_ACCESS_READ";
  static final String IDS_SEC_ACCESS_READ_DESC = "IDS_SEC_ACCESS_READ_DESC";
  /**
   * The PUBLISH level 133297 shares only bits 131072, 128, 32, 16 and 1 with WRITE 132531 (their
   * AND is 131249). It also holds bit 2048, which even MAJOR_VERSION 132599 lacks and only
   * FULL_CONTROL 998903 also contains.
   */
  static final String IDS_SEC_ACCESS_PUBLISH = "IDS_SEC_ACCESS_PUBLISH";
  static final String IDS_SEC_ACCESS_PUBLISH_DESC = "IDS_SEC_ACCESS_PUBLISH_DESC";
  /**
   * Bit 1 under this key appears in every table except ObjectStore and Marking. Every 131073 READ
   * mask contains it, since 131073 & 1 = 1.
   */
  static final String IDS_SEC_ACCESS_READ_PROPS = "IDS_SEC_ACCESS_READ_PROPS";
  static final String IDS_SEC_ACCESS_READ_PROPS_DESC = "IDS_SEC_ACCESS_READ_PROPS_DESC";
  /**
   * Bit 2 under this key appears in the same tables as READ_PROPS. No READ, VIEW_CONTENT or
   * PUBLISH level contains it, while every WRITE level does, for example 131331 & 2 = 2.
   */
  static final String IDS_SEC_ACCESS_WRITE_PROPS = "IDS_SEC_ACCESS_WRITE_PROPS";
  static final String IDS_SEC_ACCESS_WRITE_PROPS_DESC = "IDS_SEC_ACCESS_WRITE_PROPS_DESC";
  /**
   * Bit 4096 under this key is a RIGHT row in the five document-style tables, Folder and
   * CustomObject. Each of those tables' FULL_CONTROL masks (998903, 999415, 995603) contains it.
   */
  static final String IDS_SEC_ACCESS_RESERVED12 = "IDS_SEC_ACCESS_RESERVED12";
  static final String IDS_SEC_ACCESS_RESERVED12_DESC = "IDS_SEC_ACCESS_RESERVED12_DESC";
  /**
   * Bit 8192 is offered in the same seven tables as RESERVED12. It is part of their FULL_CONTROL
   * masks but of none of their smaller levels, for example 135159 & 8192 = 0.
   */
  static final String IDS_SEC_ACCESS_RESERVED13 = "IDS_SEC_ACCESS_RESERVED13";
  static final String IDS_SEC_ACCESS_RESERVED13_DESC = "IDS_SEC_ACCESS_RESERVED13_DESC";
  /**
   * Bit 16 carries this label only in the five document-style tables. Other tables put bit 16
   * under LINK, LINK_FOLDER, LINK_ANNOTATABLE, LINK_POLICY, LINK_ACTION or LINK_EVENTSINK, so the
   * text shown for the bit depends on which table the row came from.
   */
  static final String IDS_SEC_ACCESS_LINK_DOCVER = "IDS_SEC_ACCESS_LINK_DOCVER";
  static final String IDS_SEC_ACCESS_LINK_DOCVER_DESC = "IDS_SEC_ACCESS_LINK_DOCVER_DESC";
  /**
   * Bit 1024 is a RIGHT in the document-style tables and CmTask, and RIGHT_INHERIT_ONLY in
   * CustomObject and CmAbstractPersistable. CmTask's WRITE 132371 contains it, while Default's
   * WRITE 131331 does not.
   */
  static final String IDS_SEC_ACCESS_CHANGE_STATE = "IDS_SEC_ACCESS_CHANGE_STATE";
  static final String IDS_SEC_ACCESS_CHANGE_STATE_DESC = "IDS_SEC_ACCESS_CHANGE_STATE_DESC";
  /**
   * Bit 65536 has this label wherever it appears except Domain, which names the same bit
   * DELETE_DOMAIN. It is in every FULL_CONTROL mask built on 983040 and in no WRITE level, for
   * example 131331 & 65536 = 0.
   */
  static final String IDS_SEC_ACCESS_DELETE_OBJ = "IDS_SEC_ACCESS_DELETE_OBJ";
  static final String IDS_SEC_ACCESS_DELETE_OBJ_DESC = "IDS_SEC_ACCESS_DELETE_OBJ_DESC";
  /**
   * Bit 131072 appears, like WRITE_DAC's 262144, in every table except Marking, and it is the high
   * part of every 131073 READ mask.
   */
  static final String IDS_SEC_ACCESS_READ_CONTROL = "IDS_SEC_ACCESS_READ_CONTROL";
  static final String IDS_SEC_ACCESS_READ_CONTROL_DESC = "IDS_SEC_ACCESS_READ_CONTROL_DESC";
  /**
   * Bit 262144 is in every table except Marking. It is part of ObjectStore's FULL_CONTROL
   * 569769984, Domain's 459267 and every FULL_CONTROL built on 983040.
   */
  static final String IDS_SEC_ACCESS_WRITE_DAC = "IDS_SEC_ACCESS_WRITE_DAC";
  static final String IDS_SEC_ACCESS_WRITE_DAC_DESC = "IDS_SEC_ACCESS_WRITE_DAC_DESC";
  /**
   * Bit 524288 appears in every table except ObjectStore, Marking and Domain, and those three
   * FULL_CONTROL masks lack it, for example 459267 & 524288 = 0.
   */
  static final String IDS_SEC_ACCESS_WRITE_OWNER = "IDS_SEC_ACCESS_WRITE_OWNER";
  static final String IDS_SEC_ACCESS_WRITE_OWNER_DESC = "IDS_SEC_ACCESS_WRITE_OWNER_DESC";
  /**
   * Bit 32 under this label is a plain RIGHT in ApplicationSecurityTemplate and Folder only.
   * Folder's ADDTOFOLDER level 131121 contains it along with bit 16.
   */
  static final String IDS_SEC_ACCESS_UNLINK_FOLDER = "IDS_SEC_ACCESS_UNLINK_FOLDER";
  static final String IDS_SEC_ACCESS_UNLINK_FOLDER_DESC = "IDS_SEC_ACCESS_UNLINK_FOLDER_DESC";
  /**
   * Used once, for bit 32 as a plain right in the Document table.
   */
  static final String IDS_SEC_ACCESS_UNLINK_DOCUMENT = "IDS_SEC_ACCESS_UNLINK_DOCUMENT";
  static final String IDS_SEC_ACCESS_UNLINK_DOCUMENT_DESC = "IDS_SEC_ACCESS_UNLINK_DOCUMENT_DESC";
  /**
   * Labels bit 32 as RIGHT_INHERIT_ONLY in Default, CustomObject and CmAbstractPersistable, and is
   * never a plain right under this key.
   */
  static final String IDS_SEC_ACCESS_UNLINK_GENERIC = "IDS_SEC_ACCESS_UNLINK_GENERIC";
  static final String IDS_SEC_ACCESS_UNLINK_GENERIC_DESC = "IDS_SEC_ACCESS_UNLINK_GENERIC_DESC";
  /**
   * Bit 512 under this key is a RIGHT in ApplicationSecurityTemplate and Folder, and
   * RIGHT_INHERIT_ONLY in Document and CustomObject. Other tables label the same bit SUBCLASS,
   * CREATE_CHILD_DOMAIN or CHILD_BIN.
   */
  static final String IDS_SEC_ACCESS_SUBFOLDER = "IDS_SEC_ACCESS_SUBFOLDER";
  static final String IDS_SEC_ACCESS_SUBFOLDER_DESC = "IDS_SEC_ACCESS_SUBFOLDER_DESC";
  /**
   * Bit 256 appears under this key in twelve tables. It is absent from DocumentState, the two
   * security templates, ObjectStore, Marking, Domain, the two recovery tables and
   * CmAbstractPersistable.
   */
  static final String IDS_SEC_ACCESS_INSTANCE = "IDS_SEC_ACCESS_INSTANCE";
  static final String IDS_SEC_ACCESS_INSTANCE_DESC = "IDS_SEC_ACCESS_INSTANCE_DESC";
  /**
   * Labels the LEVEL 131089 (READ plus bit 16) in ClassDefinition, CustomObject and the four
   * tables that copy its levels. It also labels the RIGHT bit 16 in Default, ClassDefinition, the
   * subscription table, CmTask and CmAbstractPersistable.
   */
  static final String IDS_SEC_ACCESS_LINK = "IDS_SEC_ACCESS_LINK";
  static final String IDS_SEC_ACCESS_LINK_DESC = "IDS_SEC_ACCESS_LINK_DESC";
  /**
   * Used only in ClassDefinition, where bit 512 is part of both FULL_CONTROL 983827 and WRITE
   * 131859.
   */
  static final String IDS_SEC_ACCESS_SUBCLASS = "IDS_SEC_ACCESS_SUBCLASS";
  static final String IDS_SEC_ACCESS_SUBCLASS_DESC = "IDS_SEC_ACCESS_SUBCLASS_DESC";
  /**
   * Labels Folder's LEVEL 131121, which is READ 131073 plus 32 and 16. Since 131121 & 512 = 0, it
   * does not include the SUBFOLDER bit.
   */
  static final String IDS_SEC_ACCESS_ADDTOFOLDER = "IDS_SEC_ACCESS_ADDTOFOLDER";
  static final String IDS_SEC_ACCESS_ADDTOFOLDER_DESC = "IDS_SEC_ACCESS_ADDTOFOLDER_DESC";
  /**
   * Used only in Folder, for bit 16, which is part of ADDTOFOLDER 131121 as well as WRITE and
   * FULL_CONTROL.
   */
  static final String IDS_SEC_ACCESS_LINK_FOLDER = "IDS_SEC_ACCESS_LINK_FOLDER";
  static final String IDS_SEC_ACCESS_LINK_FOLDER_DESC = "IDS_SEC_ACCESS_LINK_FOLDER_DESC";
  /**
   * The _CONTAINED bits 64, 4, 128, 1024 and 2048 are also inside Folder's WRITE 135159. Each of
   * them is therefore both part of a Folder level and listed on its own as inherit-only.
   */
  static final String IDS_SEC_ACCESS_MINOR_VERSION_CONTAINED = "IDS_SEC_ACCESS_MINOR_VERSION_CONTAINED";
  static final String IDS_SEC_ACCESS_MINOR_VERSION_CONTAINED_DESC = "IDS_SEC_ACCESS_MINOR_VERSION_CONTAINED_DESC";
  static final String IDS_SEC_ACCESS_MAJOR_VERSION_CONTAINED = "IDS_SEC_ACCESS_MAJOR_VERSION_CONTAINED";
  static final String IDS_SEC_ACCESS_MAJOR_VERSION_CONTAINED_DESC = "IDS_SEC_ACCESS_MAJOR_VERSION_CONTAINED_DESC";
  static final String IDS_SEC_ACCESS_VIEW_CONTENT_CONTAINED = "IDS_SEC_ACCESS_VIEW_CONTENT_CONTAINED";
  static final String IDS_SEC_ACCESS_VIEW_CONTENT_CONTAINED_DESC = "IDS_SEC_ACCESS_VIEW_CONTENT_CONTAINED_DESC";
  static final String IDS_SEC_ACCESS_CHANGE_STATE_CONTAINED = "IDS_SEC_ACCESS_CHANGE_STATE_CONTAINED";
  static final String IDS_SEC_ACCESS_CHANGE_STATE_CONTAINED_DESC = "IDS_SEC_ACCESS_CHANGE_STATE_CONTAINED_DESC";
  /**
   * Bit 2048 under this key is part of Folder's FULL_CONTROL 999415 and WRITE 135159, but not of
   * ADDTOFOLDER 131121.
   */
  static final String IDS_SEC_ACCESS_PUBLISH_CONTAINED = "IDS_SEC_ACCESS_PUBLISH_CONTAINED";
  static final String IDS_SEC_ACCESS_PUBLISH_CONTAINED_DESC = "IDS_SEC_ACCESS_PUBLISH_CONTAINED_DESC";
  /**
   * Used only in CustomObject, for bit 16, which is part of that table's FULL_CONTROL 995603 and
   * LINK 131089 levels.
   */
  static final String IDS_SEC_ACCESS_LINK_ANNOTATABLE = "IDS_SEC_ACCESS_LINK_ANNOTATABLE";
  static final String IDS_SEC_ACCESS_LINK_ANNOTATABLE_DESC = "IDS_SEC_ACCESS_LINK_ANNOTATABLE_DESC";
  static final String IDS_SEC_ACCESS_LINK_POLICY = "IDS_SEC_ACCESS_LINK_POLICY";
  static final String IDS_SEC_ACCESS_LINK_POLICY_DESC = "IDS_SEC_ACCESS_LINK_POLICY";
  /**
   * Used only in DocumentLifecycleAction, for bit 16.
   */
  static final String IDS_SEC_ACCESS_LINK_ACTION = "IDS_SEC_ACCESS_LINK_ACTION";
  static final String IDS_SEC_ACCESS_LINK_ACTION_DESC = "IDS_SEC_ACCESS_LINK_ACTION_DESC";
  static final String IDS_SEC_ACCESS_LINK_EVENTSINK = "IDS_SEC_ACCESS_LINK_EVENTSINK";
  static final String IDS_SEC_ACCESS_LINK_EVENTSINK_DESC = "IDS_SEC_ACCESS_LINK_EVENTSINK_DESC";
  /**
   * Labels ObjectStore's LEVEL 15728640, the four bits 1 << 20 through 1 << 23, since 15728640 >>
   * 20 = 15.
   */
  static final String IDS_SEC_ACCESS_USE_OBJECTSTORE = "IDS_SEC_ACCESS_USE_OBJECTSTORE";
  static final String IDS_SEC_ACCESS_USE_OBJECTSTORE_DESC = "IDS_SEC_ACCESS_USE_OBJECTSTORE_DESC";
  /**
   * Two rows in the ObjectStore table carry mask 1048576: this LEVEL_DEFAULT one and the CONNECT
   * RIGHT. Only their type and keys tell them apart.
   */
  static final String IDS_SEC_ACCESS_VIEW_OBJECTSTORE = "IDS_SEC_ACCESS_VIEW_OBJECTSTORE";
  static final String IDS_SEC_ACCESS_VIEW_OBJECTSTORE_DESC = "IDS_SEC_ACCESS_VIEW_OBJECTSTORE_DESC";
  /**
   * Bit 1 << 20, the lowest bit used only by ObjectStore and the whole of its default level.
   */
  static final String IDS_SEC_ACCESS_CONNECT = "IDS_SEC_ACCESS_CONNECT";
  static final String IDS_SEC_ACCESS_CONNECT_DESC = "IDS_SEC_ACCESS_CONNECT_DESC";
  /**
   * Bit 1 << 21 = 2097152, the second bit of USE_OBJECTSTORE.
   */
  static final String IDS_SEC_ACCESS_STORE_OBJECTS = "IDS_SEC_ACCESS_STORE_OBJECTS";
  static final String IDS_SEC_ACCESS_STORE_OBJECTS_DESC = "IDS_SEC_ACCESS_STORE_OBJECTS_DESC";
  /**
   * Bit 1 << 22 = 4194304, the third bit of USE_OBJECTSTORE.
   */
  static final String IDS_SEC_ACCESS_MODIFY_OBJECTS = "IDS_SEC_ACCESS_MODIFY_OBJECTS";
  static final String IDS_SEC_ACCESS_MODIFY_OBJECTS_DESC = "IDS_SEC_ACCESS_MODIFY_OBJECTS_DESC";
  /**
   * Bit 1 << 23 = 8388608, the top bit of USE_OBJECTSTORE 15728640.
   */
  static final String IDS_SEC_ACCESS_REMOVE_OBJECTS = "IDS_SEC_ACCESS_REMOVE_OBJECTS";
  static final String IDS_SEC_ACCESS_REMOVE_OBJECTS_DESC = "IDS_SEC_ACCESS_REMOVE_OBJECTS_DESC";
  /**
   * Bit 1 << 24 = 16777216, part of FULL_CONTROL 569769984 but not of USE_OBJECTSTORE.
   */
  static final String IDS_SEC_ACCESS_WRITE_ANY_OWNER = "IDS_SEC_ACCESS_WRITE_ANY_OWNER";
  static final String IDS_SEC_ACCESS_WRITE_ANY_OWNER_DESC = "IDS_SEC_ACCESS_WRITE_ANY_OWNER_DESC";
  /**
   * Bit 1 << 25 = 33554432, used only in Marking. The three marking bits sit between
   * WRITE_ANY_OWNER and PRIVILEGED_WRITE and overlap no other table.
   */
  static final String IDS_SEC_ACCESS_ADD_MARKING = "IDS_SEC_ACCESS_ADD_MARKING";
  static final String IDS_SEC_ACCESS_ADD_MARKING_DESC = "IDS_SEC_ACCESS_ADD_MARKING_DESC";
  /**
   * Bit 1 << 26 = 67108864, the middle marking bit.
   */
  static final String IDS_SEC_ACCESS_REMOVE_MARKING = "IDS_SEC_ACCESS_REMOVE_MARKING";
  static final String IDS_SEC_ACCESS_REMOVE_MARKING_DESC = "IDS_SEC_ACCESS_REMOVE_MARKING_DESC";
  /**
   * Bit 1 << 27 = 134217728, the highest of the three bits that make up Marking's default
   * 234881024.
   */
  static final String IDS_SEC_ACCESS_USE_MARKING = "IDS_SEC_ACCESS_USE_MARKING";
  static final String IDS_SEC_ACCESS_USE_MARKING_DESC = "IDS_SEC_ACCESS_USE_MARKING_DESC";
  /**
   * Labels Domain's default level, mask 1, the same single bit as the Domain READ_PROPS row.
   */
  static final String IDS_SEC_ACCESS_USE_DOMAIN = "IDS_SEC_ACCESS_USE_DOMAIN";
  static final String IDS_SEC_ACCESS_USE_DOMAIN_DESC = "IDS_SEC_ACCESS_USE_DOMAIN_DESC";
  /**
   * These two descriptions have no matching name key. The domain table pairs them with the general
   * READ_PROPS and WRITE_PROPS names.
   */
  static final String IDS_SEC_ACCESS_READ_DOMAIN_DESC = "IDS_SEC_ACCESS_READ_DOMAIN_DESC";
  static final String IDS_SEC_ACCESS_WRITE_DOMAIN_DESC = "IDS_SEC_ACCESS_WRITE_DOMAIN_DESC";
  /**
   * Bit 512 in Domain, part of its FULL_CONTROL 459267.
   */
  static final String IDS_SEC_ACCESS_CREATE_CHILD_DOMAIN = "IDS_SEC_ACCESS_CREATE_CHILD_DOMAIN";
  static final String IDS_SEC_ACCESS_CREATE_CHILD_DOMAIN_DESC = "IDS_SEC_ACCESS_CREATE_CHILD_DOMAIN_DESC";
  /**
   * Bit 65536 in Domain, which uses this label in place of DELETE_OBJ.
   */
  static final String IDS_SEC_ACCESS_DELETE_DOMAIN = "IDS_SEC_ACCESS_DELETE_DOMAIN";
  static final String IDS_SEC_ACCESS_DELETE_DOMAIN_DESC = "IDS_SEC_ACCESS_DELETE_DOMAIN_DESC";
  /**
   * Bit 1 << 28 = 268435456, offered only in ObjectStore.
   */
  static final String IDS_SEC_ACCESS_PRIVILEGED_WRITE = "IDS_SEC_ACCESS_PRIVILEGED_WRITE";
  static final String IDS_SEC_ACCESS_PRIVILEGED_WRITE_DESC = "IDS_SEC_ACCESS_PRIVILEGED_WRITE_DESC";
  /**
   * Bit 1 << 29 = 536870912, the highest bit in ObjectStore's FULL_CONTROL. Taking it away
   * (569769984 - 536870912) leaves 32899072, which is USE_OBJECTSTORE plus 16777216, 131072 and
   * 262144.
   */
  static final String IDS_SEC_ACCESS_MODIFY_RETENTION = "IDS_SEC_ACCESS_MODIFY_RETENTION";
  static final String IDS_SEC_ACCESS_MODIFY_RETENTION_DESC = "IDS_SEC_ACCESS_MODIFY_RETENTION_DESC";
  /**
   * Bit 512 in CmRecoveryBin only; CmRecoveryItem has no row for it.
   */
  static final String IDS_SEC_ACCESS_CHILD_BIN = "IDS_SEC_ACCESS_CHILD_BIN";
  static final String IDS_SEC_ACCESS_CHILD_BIN_DESC = "IDS_SEC_ACCESS_CHILD_BIN_DESC";
  /**
   * Bit 1 << 30 = 1073741824, the highest bit any table uses.
   */
  static final String IDS_SEC_ACCESS_VIEW_RECOVERABLE_OBJECTS = "IDS_SEC_ACCESS_VIEW_RECOVERABLE_OBJECTS";
  static final String IDS_SEC_ACCESS_VIEW_RECOVERABLE_OBJECTS_DESC = "IDS_SEC_ACCESS_VIEW_RECOVERABLE_OBJECTS_DESC";

  /**
   * Private, so the only instances are the table entries below. Arguments are stored as given,
   * with no check for null keys or overlapping bits.
   */
  private AccessPermissionInfo(PermissionType permType, int mask, String nameResource, String descriptionResource) {
    // Every table row passes one of the four constants LEVEL, LEVEL_DEFAULT, RIGHT or
    // RIGHT_INHERIT_ONLY.
    this.eType = permType;
    // Stored as given even when two rows of one table carry the same mask, as VIEW_OBJECTSTORE and
    // CONNECT do with 1048576.
    this.grfMask = mask;
    this.uiNameResource = nameResource;
    this.uiDescResource = descriptionResource;
  }

  /**
   * Resolved again on every call; nothing is cached here.
   */
  public String getDisplayName()
  {
    return getText(this.uiNameResource);
  }

  /**
   * Resolved through getText on each call. For the Domain table's bit 1 row it looks up
   * IDS_SEC_ACCESS_READ_DOMAIN_DESC, while getDisplayName looks up IDS_SEC_ACCESS_READ_PROPS.
   */
  public String getDescriptiveText()
  {
    return getText(this.uiDescResource);
  }

  /**
   * Returned as stored. Together with the mask it tells a caller whether, for example, mask
   * 1048576 in the ObjectStore table is the default level or the CONNECT right.
   */
  public PermissionType getPermissionType()
  {
    return this.eType;
  }

  /**
   * The ObjectStore table uses bits up to 1073741824 (1 << 30). A mask that included 1 << 31 would
   * read back as a negative int.
   */
  public int getAccessMask()
  {
    // A level can be checked against each RIGHT mask of the same table with AND. For example,
    // 131201 & 128 = 128 and 131201 & 2 = 0, so the VIEW_CONTENT level holds the VIEW_CONTENT bit
    // but not the WRITE_PROPS bit.
    return this.grfMask;
  }

  private String getText(String key)
  {
    // The key goes in unchanged, and whatever the static call returns comes back unchanged; this
    // class does no fallback or caching.
    return SupportedLocales.getLocalizedPermissionDescription(key);
  }

   /**
    * Table for DocumentState. The LEVEL masks nest: READ 131073 = 131072 + 1. VIEW_CONTENT 131201
    * = READ + 128. WRITE 132531 = READ + 1024 + 256 + 128 + 32 + 16 + 2. MINOR_VERSION 132595 =
    * WRITE + 64, and MAJOR_VERSION 132599 = MINOR_VERSION + 4. FULL_CONTROL 998903 = MAJOR_VERSION
    * + 2048 + 4096 + 8192 + 65536 + 262144 + 524288. PUBLISH 133297 = VIEW_CONTENT + 2048 + 32 +
    * 16 sits outside that chain. The same name key can label both a level and a single right, as
    * VIEW_CONTENT does here, so only PermissionType tells the two apart.
    */
   private static final AccessPermissionInfo[] g_rgapiDocumentStateObject = { new AccessPermissionInfo(PermissionType.LEVEL, 998903, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132595, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132599, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132531, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131201, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 133297, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_DOCVER", "IDS_SEC_ACCESS_LINK_DOCVER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * A separate array with the same entries as g_rgapiDocumentStateObject. Editing one does not
   * change the other.
   */
  private static final AccessPermissionInfo[] g_rgapiVersionSecurityTemplateObject = { new AccessPermissionInfo(PermissionType.LEVEL, 998903, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132595, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132599, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132531, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131201, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 133297, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_DOCVER", "IDS_SEC_ACCESS_LINK_DOCVER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * The DocumentState entries plus UNLINK_FOLDER (32) and SUBFOLDER (512) as plain rights. The
   * level masks are unchanged.
   */
  private static final AccessPermissionInfo[] g_rgapiAppSecurityTemplateObject = { new AccessPermissionInfo(PermissionType.LEVEL, 998903, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132595, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132599, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132531, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131201, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 133297, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_DOCVER", "IDS_SEC_ACCESS_LINK_DOCVER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 32, "IDS_SEC_ACCESS_UNLINK_FOLDER", "IDS_SEC_ACCESS_UNLINK_FOLDER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 512, "IDS_SEC_ACCESS_SUBFOLDER", "IDS_SEC_ACCESS_SUBFOLDER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Returned for the "none" key and for any class whose whole hierarchy has no entry in
   * permissionMap. FULL_CONTROL 995587 = 524288 + 262144 + 131072 + 65536 + 8192 + 4096 + 256 + 2
   * + 1. WRITE 131331 = READ 131073 + 256 + 2. UNLINK_GENERIC (32) is offered only as
   * RIGHT_INHERIT_ONLY.
   */
  private static final AccessPermissionInfo[] g_rgapiDefault = { new AccessPermissionInfo(PermissionType.LEVEL, 995587, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131331, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 32, "IDS_SEC_ACCESS_UNLINK_GENERIC", "IDS_SEC_ACCESS_UNLINK_GENERIC_DESC") };

  /**
   * Table for ClassDefinition, where bit 512 is labelled SUBCLASS. FULL_CONTROL 983827 = 983040
   * (65536 + 131072 + 262144 + 524288) + 512 + 256 + 16 + 2 + 1. WRITE 131859 = READ + 512 + 256 +
   * 16 + 2. LINK 131089 = READ + 16.
   */
  private static final AccessPermissionInfo[] g_rgapiClassDefinition = { new AccessPermissionInfo(PermissionType.LEVEL, 983827, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131859, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131089, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 512, "IDS_SEC_ACCESS_SUBCLASS", "IDS_SEC_ACCESS_SUBCLASS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Table for Folder, where 16, 32 and 512 are labelled LINK_FOLDER, UNLINK_FOLDER and SUBFOLDER.
   * FULL_CONTROL 999415 = 983040 + every bit from 1 to 8192 except 8. WRITE 135159 = READ + 2048 +
   * 1024 + 512 + 256 + 128 + 64 + 32 + 16 + 4 + 2. ADDTOFOLDER 131121 = READ + 32 + 16. The
   * RIGHT_INHERIT_ONLY rows reuse the document bits 64, 4, 128, 1024 and 2048 under the _CONTAINED
   * keys.
   */
  private static final AccessPermissionInfo[] g_rgapiFolderObject = { new AccessPermissionInfo(PermissionType.LEVEL, 999415, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 135159, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131121, "IDS_SEC_ACCESS_ADDTOFOLDER", "IDS_SEC_ACCESS_ADDTOFOLDER_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_FOLDER", "IDS_SEC_ACCESS_LINK_FOLDER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 32, "IDS_SEC_ACCESS_UNLINK_FOLDER", "IDS_SEC_ACCESS_UNLINK_FOLDER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 512, "IDS_SEC_ACCESS_SUBFOLDER", "IDS_SEC_ACCESS_SUBFOLDER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 64, "IDS_SEC_ACCESS_MINOR_VERSION_CONTAINED", "IDS_SEC_ACCESS_MINOR_VERSION_CONTAINED_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 4, "IDS_SEC_ACCESS_MAJOR_VERSION_CONTAINED", "IDS_SEC_ACCESS_MAJOR_VERSION_CONTAINED_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 128, "IDS_SEC_ACCESS_VIEW_CONTENT_CONTAINED", "IDS_SEC_ACCESS_VIEW_CONTENT_CONTAINED_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 1024, "IDS_SEC_ACCESS_CHANGE_STATE_CONTAINED", "IDS_SEC_ACCESS_CHANGE_STATE_CONTAINED_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 2048, "IDS_SEC_ACCESS_PUBLISH_CONTAINED", "IDS_SEC_ACCESS_PUBLISH_CONTAINED_DESC") };

  /**
   * Shared by Versionable, WorkflowDefinition and XMLPropertyMappingScript. It holds the
   * DocumentState entries plus INSTANCE (256) as a plain right, with the same level masks.
   */
  private static final AccessPermissionInfo[] g_rgapiDocverObject = { new AccessPermissionInfo(PermissionType.LEVEL, 998903, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132595, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132599, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132531, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131201, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 133297, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_DOCVER", "IDS_SEC_ACCESS_LINK_DOCVER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * The Versionable entries plus UNLINK_DOCUMENT (32) as a plain right and SUBFOLDER (512) as
   * RIGHT_INHERIT_ONLY. FULL_CONTROL 998903 does not contain bit 512.
   */
  private static final AccessPermissionInfo[] g_rgapiDocumentObject = { new AccessPermissionInfo(PermissionType.LEVEL, 998903, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132595, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132599, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132531, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131201, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 133297, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_DOCVER", "IDS_SEC_ACCESS_LINK_DOCVER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 32, "IDS_SEC_ACCESS_UNLINK_DOCUMENT", "IDS_SEC_ACCESS_UNLINK_DOCUMENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 512, "IDS_SEC_ACCESS_SUBFOLDER", "IDS_SEC_ACCESS_SUBFOLDER_DESC") };

  /**
   * Table for CustomObject. FULL_CONTROL 995603 = 983040 + 8192 + 4096 + 256 + 16 + 2 + 1, which
   * is the default table's 995587 plus bit 16. WRITE 131347 = READ + 256 + 16 + 2, and LINK 131089
   * = READ + 16. Bit 16 is labelled LINK_ANNOTATABLE here. The inherit-only rows use the plain
   * keys, not the _CONTAINED ones the folder table uses.
   */
  private static final AccessPermissionInfo[] g_rgapiGenericObject = { new AccessPermissionInfo(PermissionType.LEVEL, 995603, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131347, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131089, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4096, "IDS_SEC_ACCESS_RESERVED12", "IDS_SEC_ACCESS_RESERVED12_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8192, "IDS_SEC_ACCESS_RESERVED13", "IDS_SEC_ACCESS_RESERVED13_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_ANNOTATABLE", "IDS_SEC_ACCESS_LINK_ANNOTATABLE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 512, "IDS_SEC_ACCESS_SUBFOLDER", "IDS_SEC_ACCESS_SUBFOLDER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 32, "IDS_SEC_ACCESS_UNLINK_GENERIC", "IDS_SEC_ACCESS_UNLINK_GENERIC_DESC") };

  /**
   * Table for Annotation, with VIEW_CONTENT as the default level. FULL_CONTROL 983427 = 983040 +
   * 256 + 128 + 2 + 1. WRITE 131459 = READ + 256 + 128 + 2.
   */
  private static final AccessPermissionInfo[] g_rgapiAnnotationObject = { new AccessPermissionInfo(PermissionType.LEVEL, 983427, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131459, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131201, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * The same masks as the CustomObject levels (995603, 131347, 131089, 131073), with bit 16
   * labelled LINK_POLICY. This row and its description both use the key
   * IDS_SEC_ACCESS_LINK_POLICY.
   */
  private static final AccessPermissionInfo[] g_rgapiDocumentLifecyclePolicyObject = { new AccessPermissionInfo(PermissionType.LEVEL, 995603, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131347, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131089, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_POLICY", "IDS_SEC_ACCESS_LINK_POLICY"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Shared by ClassWorkflowSubscription and ClassSubscription. The masks match the CustomObject
   * levels, and bit 16 keeps the plain LINK label.
   */
  private static final AccessPermissionInfo[] g_rgapiSubscriptionObject = { new AccessPermissionInfo(PermissionType.LEVEL, 995603, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131347, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131089, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * The masks match the CustomObject levels, with bit 16 labelled LINK_ACTION.
   */
  private static final AccessPermissionInfo[] g_rgapiDocumentLifecycleActionObject = { new AccessPermissionInfo(PermissionType.LEVEL, 995603, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131347, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131089, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_ACTION", "IDS_SEC_ACCESS_LINK_ACTION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Shared by EventAction and WorkflowEventAction. The masks match the CustomObject levels, with
   * bit 16 labelled LINK_EVENTSINK.
   */
  private static final AccessPermissionInfo[] g_rgapiEventSinkObject = { new AccessPermissionInfo(PermissionType.LEVEL, 995603, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131347, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131089, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK_EVENTSINK", "IDS_SEC_ACCESS_LINK_EVENTSINK_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Table for ObjectStore, which uses the high bits. USE_OBJECTSTORE 15728640 = 1048576 + 2097152
   * + 4194304 + 8388608 (CONNECT, STORE, MODIFY and REMOVE). The default VIEW_OBJECTSTORE level is
   * CONNECT 1048576 alone. FULL_CONTROL 569769984 = USE_OBJECTSTORE + 16777216 + 131072 + 262144 +
   * 536870912. PRIVILEGED_WRITE (268435456) and VIEW_RECOVERABLE_OBJECTS (1073741824) are not part
   * of FULL_CONTROL and are granted as separate rights.
   */
  private static AccessPermissionInfo[] g_rgapiObjectStore = { new AccessPermissionInfo(PermissionType.LEVEL, 569769984, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 15728640, "IDS_SEC_ACCESS_USE_OBJECTSTORE", "IDS_SEC_ACCESS_USE_OBJECTSTORE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 1048576, "IDS_SEC_ACCESS_VIEW_OBJECTSTORE", "IDS_SEC_ACCESS_VIEW_OBJECTSTORE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1048576, "IDS_SEC_ACCESS_CONNECT", "IDS_SEC_ACCESS_CONNECT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2097152, "IDS_SEC_ACCESS_STORE_OBJECTS", "IDS_SEC_ACCESS_STORE_OBJECTS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 4194304, "IDS_SEC_ACCESS_MODIFY_OBJECTS", "IDS_SEC_ACCESS_MODIFY_OBJECTS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 8388608, "IDS_SEC_ACCESS_REMOVE_OBJECTS", "IDS_SEC_ACCESS_REMOVE_OBJECTS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16777216, "IDS_SEC_ACCESS_WRITE_ANY_OWNER", "IDS_SEC_ACCESS_WRITE_ANY_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 268435456, "IDS_SEC_ACCESS_PRIVILEGED_WRITE", "IDS_SEC_ACCESS_PRIVILEGED_WRITE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 536870912, "IDS_SEC_ACCESS_MODIFY_RETENTION", "IDS_SEC_ACCESS_MODIFY_RETENTION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1073741824, "IDS_SEC_ACCESS_VIEW_RECOVERABLE_OBJECTS", "IDS_SEC_ACCESS_VIEW_RECOVERABLE_OBJECTS_DESC") };

  /**
   * Table for Marking. It has no plain LEVEL row, and its only level is the default FULL_CONTROL
   * 234881024 = 33554432 + 67108864 + 134217728, the sum of its three rights.
   */
  private static AccessPermissionInfo[] g_rgapiMarking = { new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 234881024, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 33554432, "IDS_SEC_ACCESS_ADD_MARKING", "IDS_SEC_ACCESS_ADD_MARKING_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 67108864, "IDS_SEC_ACCESS_REMOVE_MARKING", "IDS_SEC_ACCESS_REMOVE_MARKING_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 134217728, "IDS_SEC_ACCESS_USE_MARKING", "IDS_SEC_ACCESS_USE_MARKING_DESC") };

  /**
   * Table for Domain. FULL_CONTROL 459267 = 1 + 2 + 512 + 65536 + 131072 + 262144, the sum of
   * every RIGHT row, and the default USE_DOMAIN is bit 1 alone. Bit 512 is labelled
   * CREATE_CHILD_DOMAIN here.
   */
  private static AccessPermissionInfo[] g_rgapiDomain = { new AccessPermissionInfo(PermissionType.LEVEL, 459267, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 1, "IDS_SEC_ACCESS_USE_DOMAIN", "IDS_SEC_ACCESS_USE_DOMAIN_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_DOMAIN_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_DOMAIN_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 512, "IDS_SEC_ACCESS_CREATE_CHILD_DOMAIN", "IDS_SEC_ACCESS_CREATE_CHILD_DOMAIN_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_DOMAIN", "IDS_SEC_ACCESS_DELETE_DOMAIN_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC") };

  /**
   * Table for CmTask. FULL_CONTROL 984339 = 983040 + 1024 + 256 + 16 + 2 + 1. WRITE 132371 = READ
   * + 1024 + 256 + 16 + 2.
   */
  private static final AccessPermissionInfo[] g_rgapiTask = { new AccessPermissionInfo(PermissionType.LEVEL, 984339, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 132371, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 256, "IDS_SEC_ACCESS_INSTANCE", "IDS_SEC_ACCESS_INSTANCE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC") };

  /**
   * Table for CmRecoveryBin. Its default READ level is mask 1 alone, without the 131072 that the
   * READ levels in the other tables include. Bit 512 is labelled CHILD_BIN.
   */
  private static final AccessPermissionInfo[] g_rgapiRecoveryBin = { new AccessPermissionInfo(PermissionType.LEVEL, LEVEL_FULL_CONTROL_RECOVERY_BIN, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 1, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 512, "IDS_SEC_ACCESS_CHILD_BIN", "IDS_SEC_ACCESS_CHILD_BIN_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Table for CmRecoveryItem: the recovery-bin rows without the CHILD_BIN right.
   */
  private static final AccessPermissionInfo[] g_rgapiRecoveryItem = { new AccessPermissionInfo(PermissionType.LEVEL, LEVEL_FULL_CONTROL_RECOVERY_ITEM, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 1, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC") };

  /**
   * Table for CmAbstractPersistable. The level masks equal the default table's (995587, 131331,
   * 131073), and bits 128, 2048, 1024, 64, 4 and 32 are offered only as RIGHT_INHERIT_ONLY.
   */
  private static final AccessPermissionInfo[] g_rgapiAbstractPersistable = { new AccessPermissionInfo(PermissionType.LEVEL, 995587, "IDS_SEC_ACCESS_FULL_CONTROL", "IDS_SEC_ACCESS_FULL_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.LEVEL, 131331, "IDS_SEC_ACCESS_WRITE", "IDS_SEC_ACCESS_WRITE_DESC"), new AccessPermissionInfo(PermissionType.LEVEL_DEFAULT, 131073, "IDS_SEC_ACCESS_READ", "IDS_SEC_ACCESS_READ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 1, "IDS_SEC_ACCESS_READ_PROPS", "IDS_SEC_ACCESS_READ_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 2, "IDS_SEC_ACCESS_WRITE_PROPS", "IDS_SEC_ACCESS_WRITE_PROPS_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 65536, "IDS_SEC_ACCESS_DELETE_OBJ", "IDS_SEC_ACCESS_DELETE_OBJ_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 131072, "IDS_SEC_ACCESS_READ_CONTROL", "IDS_SEC_ACCESS_READ_CONTROL_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 262144, "IDS_SEC_ACCESS_WRITE_DAC", "IDS_SEC_ACCESS_WRITE_DAC_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 524288, "IDS_SEC_ACCESS_WRITE_OWNER", "IDS_SEC_ACCESS_WRITE_OWNER_DESC"), new AccessPermissionInfo(PermissionType.RIGHT, 16, "IDS_SEC_ACCESS_LINK", "IDS_SEC_ACCESS_LINK_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 128, "IDS_SEC_ACCESS_VIEW_CONTENT", "IDS_SEC_ACCESS_VIEW_CONTENT_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 2048, "IDS_SEC_ACCESS_PUBLISH", "IDS_SEC_ACCESS_PUBLISH_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 1024, "IDS_SEC_ACCESS_CHANGE_STATE", "IDS_SEC_ACCESS_CHANGE_STATE_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 64, "IDS_SEC_ACCESS_MINOR_VERSION", "IDS_SEC_ACCESS_MINOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 4, "IDS_SEC_ACCESS_MAJOR_VERSION", "IDS_SEC_ACCESS_MAJOR_VERSION_DESC"), new AccessPermissionInfo(PermissionType.RIGHT_INHERIT_ONLY, 32, "IDS_SEC_ACCESS_UNLINK_GENERIC", "IDS_SEC_ACCESS_UNLINK_GENERIC_DESC") };

  /**
   * Keyed by symbolic class name, and several keys share one array. It is private and written only
   * in the static block below, then read without locking. Class initialization completes before
   * any other thread can use the class, so readers always see the filled map.
   */
  private static Map<String, AccessPermissionInfo[]> permissionMap = new HashMap<String, AccessPermissionInfo[]>();

  /**
   * Finds the permission table for a class by starting at that class and walking up through its
   * superclasses. The first class that has an entry wins, so a class with its own key shadows
   * every ancestor. This never returns null. It returns the shared static array itself, so a
   * caller that writes into it changes the result for every class mapped to that table.
   */
  public static AccessPermissionInfo[] getClassPermissionsInfo(ObjectStoreCache osc, String permClassIdentity) {
    // If this yields null, the loop is skipped and the default table is returned.
    ClassInfo ci = osc.getClassInfoNoError(permClassIdentity);
    // Stays null until the first class in the chain that has a map entry, and that is what ends
    // the loop.
    AccessPermissionInfo[] vals = null;
    // Does at most one map lookup per class in the chain. For example, a class whose own symbolic
    // name has no entry but whose superclass is named Folder takes two passes and returns
    // g_rgapiFolderObject.
    while (vals == null && ci != null) {
      // The lookup uses the symbolic name, not the identity passed in. A class whose symbolic name
      // is not a key here falls through to its superclass.
      vals = permissionMap.get(ci.getSymbolicClassName());
      // Captured before ci is replaced, since only the current ClassInfo leads to the next level.
      // The walk then calls getClassInfo, not the getClassInfoNoError used for the starting class.
      Id superId = ci.getSuperClassId();
      // The superclass is fetched even on the pass that found a match, and the loop test then ends
      // the walk. A class with no superclass id ends the walk with ci set to null.
      ci = superId != null ? osc.getClassInfo(ci.getSuperClassId()) : null;
    }
    // Reached when no class in the chain has an entry, including when the starting class was not
    // found.
    if (vals == null) {
      // The same array the "none" key maps to, so both routes hand out one shared instance.
      vals = g_rgapiDefault;
    }
    // Tables range from 4 rows (Marking) to 24 (Document), so callers cannot assume a fixed length
    // or a fixed position for a given right.
    return vals;
  }

  /**
   * It reads permissionMap and every table by simple name. Those fields must stay declared above
   * this block, both to compile and to have their arrays built before the puts run.
   */
  static
  {
    // Maps "none" explicitly to the default table, so a class with that symbolic name gets the
    // same result as a class with no entry.
    permissionMap.put("none", g_rgapiDefault);
    // HashMap.put replaces any earlier value for the same key. Each name here is put once, so no
    // entry overrides another.
    permissionMap.put("ClassDefinition", g_rgapiClassDefinition);
    // Folder's is the only table with the ADDTOFOLDER level and the _CONTAINED keys.
    permissionMap.put("Folder", g_rgapiFolderObject);
    permissionMap.put("Versionable", g_rgapiDocverObject);
    permissionMap.put("Document", g_rgapiDocumentObject);
    // The CustomObject table is the only one where bit 16 is labelled LINK_ANNOTATABLE. It also
    // has the most RIGHT_INHERIT_ONLY rows, seven.
    permissionMap.put("CustomObject", g_rgapiGenericObject);
    // Annotation's table has no LINK level or LINK right; its only levels are FULL_CONTROL, WRITE,
    // VIEW_CONTENT and READ.
    permissionMap.put("Annotation", g_rgapiAnnotationObject);
    permissionMap.put("DocumentLifecyclePolicy", g_rgapiDocumentLifecyclePolicyObject);
    // Both subscription keys map to the same array instance.
    permissionMap.put("ClassWorkflowSubscription", g_rgapiSubscriptionObject);
    permissionMap.put("ClassSubscription", g_rgapiSubscriptionObject);
    permissionMap.put("DocumentLifecycleAction", g_rgapiDocumentLifecycleActionObject);
    permissionMap.put("EventAction", g_rgapiEventSinkObject);
    permissionMap.put("WorkflowEventAction", g_rgapiEventSinkObject);
    // These two keys reuse the Versionable table, not a table of their own.
    permissionMap.put("WorkflowDefinition", g_rgapiDocverObject);
    permissionMap.put("XMLPropertyMappingScript", g_rgapiDocverObject);
    // Maps to a table with no INSTANCE row, unlike Versionable's, even though the level masks are
    // the same.
    permissionMap.put("VersioningSecurityTemplate", g_rgapiVersionSecurityTemplateObject);
    permissionMap.put("ApplicationSecurityTemplate", g_rgapiAppSecurityTemplateObject);
    // The ObjectStore masks use bits 17, 18, 20 to 24 and 28 to 30. They share only READ_CONTROL
    // and WRITE_DAC with the other tables.
    permissionMap.put("ObjectStore", g_rgapiObjectStore);
    // DocumentState's table has no INSTANCE, UNLINK or SUBFOLDER rows and holds 21 rows, the same
    // count as VersioningSecurityTemplate's.
    permissionMap.put("DocumentState", g_rgapiDocumentStateObject);
    // Marking's three bits, 1 << 25 to 1 << 27, appear in no other table.
    permissionMap.put("Marking", g_rgapiMarking);
    // Domain's table has no WRITE or READ level and no WRITE_OWNER row.
    permissionMap.put("Domain", g_rgapiDomain);
    // CmTask's is the only table outside the document-style set that offers CHANGE_STATE (1024) as
    // a plain right.
    permissionMap.put("CmTask", g_rgapiTask);
    permissionMap.put("CmRecoveryBin", g_rgapiRecoveryBin);
    permissionMap.put("CmRecoveryItem", g_rgapiRecoveryItem);
    // A class whose nearest mapped ancestor is CmAbstractPersistable gets this table instead of
    // g_rgapiDefault. Compared with the default table it lacks the INSTANCE right and adds
    // inherit-only rows for bits 128, 2048, 1024, 64 and 4.
    permissionMap.put("CmAbstractPersistable", g_rgapiAbstractPersistable);
  }
}
