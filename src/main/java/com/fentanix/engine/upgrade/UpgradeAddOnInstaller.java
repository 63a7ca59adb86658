/*
 * Runs as one object-store upgrade step. It finds the add-ons recorded as INSTALLED on the target
 * object store whose ids match the system add-on pattern, and tags their listed GlobalPropertyDef,
 * ClassDefinition and Cvl rows with that add-on id. It then searches the domain for an
 * UpgradeAddOn whose from-versions include one of them. A doUpgrade call installs at most one
 * UpgradeAddOn and, after a successful save, re-tags rows carrying the old add-on id with the
 * first to-version. The constructor fills static id buckets keyed by SystemAddOnId, which
 * createAddOnTags uses as row filters. The phase advances, and a cache flush is registered, only
 * when every matched add-on was installed in that call.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.admin.UpgradeAddOn;
import com.fentanix.api.collection.AddOnInstallationRecordList;
import com.fentanix.api.collection.AddOnSet;
import com.fentanix.api.constants.InstallationStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AddOnInstallationRecordImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * It is called during ObjectStore upgrade. It installs an UpgradeAddOn for an
 * installed system addon and updates the AddOn tag of the GlobalPropertyDef,
 * ClassDefinition and Cvl objects of that system addon.
 * To support UpgradeAddOns for the system addons, the objects of the installed
 * system addons are tagged first.
 */
public class UpgradeAddOnInstaller extends ObjectStoreUpgrader
{
    /**
     * Constructor
     */
    public UpgradeAddOnInstaller(Id targetId, String startPhase, UpgraderTask ut)
    {
        // The base class receives the target id, start phase and task. The rest of the constructor
        // rebuilds the shared static buckets, so each construction replaces every list and every
        // map entry it touches.
        super(targetId, startPhase, ut);
        
        // Initialize admin-object buckets for all system addons
        
        // Pre-computed lists of admin IDs that will be used as a filter
        // for adding AddOn tags during the UpgradeAddOn process
        
        // Content Engine Base
        contentEngineBase[0] = new ArrayList<Id>();
        // Each add-on's array holds up to three buckets: index 0 for GlobalPropertyDef object ids,
        // index 1 for ClassDefinition ids and index 2 for Cvl ids. These indexes match the
        // propertyTemplates, classDefinitions and choiceLists maps filled at the end of the
        // constructor.
        contentEngineBase[0].add(new Id("{D32E5055-AFB2-11D2-8BD6-00E0290F729A}"));
        contentEngineBase[0].add(new Id("{BD08B103-7C12-4361-AF28-C5A9EFB82698}"));
        contentEngineBase[0].add(new Id("{92C69396-6CE8-4684-BA82-67E2E226E611}"));
        contentEngineBase[0].add(new Id("{FEDC63C5-566F-4F9F-904A-8ABDA3D5583B}"));
        contentEngineBase[0].add(new Id("{C16B99FE-136E-4E73-97D4-8A106E1530E9}"));
        contentEngineBase[0].add(new Id("{73AE81E5-4E22-43DA-8F44-0848DDF6D588}"));
        contentEngineBase[0].add(new Id("{24A43E2B-6DC4-4E3B-93DE-21E31326D5F3}"));
        
        // CFS Image Services
        cfsIs[0] = new ArrayList<Id>();
        cfsIs[0].add(new Id("{8F43C99D-0E64-47A2-B78D-AA3AEEE29340}"));
        cfsIs[0].add(new Id("{EE9C19FD-0DD8-4D05-9A93-C2CD50C9853B}"));
        cfsIs[0].add(new Id("{ADDCF719-1C4A-437E-B7D3-D0D923C39430}"));
        cfsIs[0].add(new Id("{80367685-D433-4140-82A1-74991BDA243F}"));
        
        // Process Engine
        processEngine[0] = new ArrayList<Id>();
        processEngine[0].add(new Id("{42D00D8A-36F8-4D50-82D7-F3BA39A3C91C}"));
        processEngine[0].add(new Id("{3E51719F-0F50-4BA7-8633-E56FBF18690A}"));
        processEngine[0].add(new Id("{E47A5514-F7B0-4F9A-913D-467540ADDE7F}"));
        processEngine[0].add(new Id("{43D8A715-0520-400B-A738-4856A12DEE1D}"));
        processEngine[0].add(new Id("{16E72830-66E7-4BF7-8323-30225A4DEDE8}"));
        processEngine[0].add(new Id("{21A35648-2F18-4C7D-940B-D9F9FB4F0B80}"));
        processEngine[0].add(new Id("{7B9ED5B2-D0C8-4274-B0E1-AA93950D8FB6}"));
        processEngine[0].add(new Id("{67B21540-BD63-42A6-95F7-C44D9C84D22A}"));
        
        // Application Base
        applicationBase[0] = new ArrayList<Id>();
        applicationBase[0].add(new Id("{8CA080F0-7A39-4E26-9E1F-25A8F12B4D52}"));
        applicationBase[0].add(new Id("{4F2D07F2-DE5A-4B6D-8FB9-1E56DD66930F}"));
        applicationBase[0].add(new Id("{DCBD9AEB-3455-47FA-909C-5959568AE681}"));
        
        // Publishing
        publishing[0] = new ArrayList<Id>();
        publishing[0].add(new Id("{3868ED67-E646-40BE-A115-6393C3738B2A}"));
        publishing[0].add(new Id("{BDB5285C-61D0-42BF-9112-DCF5F9C3E3A4}"));
        publishing[0].add(new Id("{3E7718A1-AAA0-416A-8F02-313804D2F5C2}"));
        publishing[0].add(new Id("{2311C51E-03A4-46F7-B424-FD3D4C2120F0}"));
        publishing[0].add(new Id("{CEC77868-6BED-4506-BC47-6AB8D16DE08B}"));
        publishing[0].add(new Id("{4A892929-F455-4EE2-BE51-0403F5E89654}"));
        publishing[0].add(new Id("{8D5D04EE-BA9B-4862-8FE2-DA709D1AFAAB}"));
        publishing[0].add(new Id("{4F428911-00D4-4BE4-9989-73BB75DA1485}"));
        publishing[0].add(new Id("{5BE8BEB9-7728-45AA-B2CC-AD6E57266E4E}"));
        publishing[0].add(new Id("{95DE1DFD-24ED-4B7F-A199-9D63E7A4D724}"));
        publishing[0].add(new Id("{8499C895-D0E5-40D3-ABDF-02980985DEA9}"));
        publishing[0].add(new Id("{B413EC06-30D4-4340-BBB5-BC5DB11678B3}"));
        publishing[0].add(new Id("{871BC4F4-5A48-4B6F-9B84-51547CA118D9}"));
        
        // Stored Search
        storedSearch[0] = new ArrayList<Id>();
        storedSearch[0].add(new Id("{68721D1B-D92D-4182-9A59-56BEF4EDDA32}"));
        storedSearch[0].add(new Id("{122422E8-782D-4BE9-8523-84A1C6B6E6BF}"));
        storedSearch[0].add(new Id("{046868AF-C022-49B2-A58C-9EAC6F5DF4BF}"));
        
        // Workplace Base
        workplaceBase[0] = new ArrayList<Id>();
        workplaceBase[0].add(new Id("{9B64529E-EC72-4DFA-9F6A-7389BD3E031E}"));
        workplaceBase[0].add(new Id("{7390D66A-27C1-4FDB-A974-EB8D374A57E4}"));
        workplaceBase[0].add(new Id("{16170118-C33C-41D7-A921-1BCFC8EECABF}"));
        workplaceBase[0].add(new Id("{AE18935F-9CFB-4306-A0FB-3BBB80DE2ABB}"));
        
        // Workplace Roles
        workplaceRoles[0] = new ArrayList<Id>();
        workplaceRoles[0].add(new Id("{40B4FDF7-25A4-4081-A0F8-11DC5B169B5F}"));
        workplaceRoles[0].add(new Id("{B1F9D2AC-0C99-4C88-B1E8-D9904269897D}"));
        workplaceRoles[0].add(new Id("{A323E242-9FDF-4B1C-BAEA-ECD4F13E0D80}"));
        workplaceRoles[0].add(new Id("{14C19731-CD5A-4A4B-84A6-4B79FDD67CB5}"));
        workplaceRoles[0].add(new Id("{9A9223B3-735E-45AA-BB75-D900948979A3}"));
        
        // Workplace eMail
        workplaceEmail[0] = new ArrayList<Id>();
        workplaceEmail[0].add(new Id("{D41C63BA-1008-433F-8164-D26A8D6DB82B}"));
        workplaceEmail[0].add(new Id("{8CE8CC1A-E07E-4BA6-AB0F-A8B1D697A1BB}"));
        workplaceEmail[0].add(new Id("{DD6CC50C-2733-4CEF-B26B-D52CC0B0EAEF}"));
        workplaceEmail[0].add(new Id("{4FF58DA8-3964-4627-9A99-E013BF25538F}"));
        workplaceEmail[0].add(new Id("{772ACAAE-DEF4-4956-9A35-7E9BF42DA408}"));
        workplaceEmail[0].add(new Id("{EB313620-2C22-4AD9-8A93-CB5DF6A4178B}"));
        workplaceEmail[0].add(new Id("{A33FECB1-828A-4B21-97AF-62B956B3C433}"));
        workplaceEmail[0].add(new Id("{F0894771-CF0C-47CC-98CB-5E956FC5FD1F}"));
        
        // Workplace Forms
        workplaceForms[0] = new ArrayList<Id>();
        workplaceForms[0].add(new Id("{A7C9DA9D-9E5D-44AE-AACC-17C9B61B168A}"));
        workplaceForms[0].add(new Id("{6980A706-EB90-4AF1-A350-0813CA7FBA4F}"));
        workplaceForms[0].add(new Id("{018C4697-8230-4FA9-ACBB-AA4E6D464EA4}"));
        workplaceForms[0].add(new Id("{41A68D6D-C803-4636-A7DE-43BE873113D3}"));
        workplaceForms[0].add(new Id("{1DD7B716-837B-4196-B35D-DEE852531F0B}"));
        workplaceForms[0].add(new Id("{B887F063-8BB9-44C3-9C08-1BA69C16B9F9}"));
        workplaceForms[0].add(new Id("{A2244E39-F4B3-4BB0-8D09-3A33230A69BD}"));
        workplaceForms[0].add(new Id("{7292C688-6A16-4DAA-8B15-1E67307A788F}"));
        workplaceForms[0].add(new Id("{7ACD1ADC-12A8-43F1-B1C1-3AAFB4E274F9}"));
        workplaceForms[0].add(new Id("{4448F0DE-A1EA-4733-9474-1B8CA6C6D16B}"));
        workplaceForms[0].add(new Id("{03A661EF-0F10-447A-AA0A-257B3CE02161}"));
        workplaceForms[0].add(new Id("{605D08A1-C07B-4C59-8285-53B77CD771AD}"));
        workplaceForms[0].add(new Id("{B9DE5615-254D-4F74-A7C1-BEF45D660898}"));
        
        // Workplace Templates
        workplaceTemplates[0] = new ArrayList<Id>();
        workplaceTemplates[0].add(new Id("{37A4BA15-657C-416F-B6E1-88247073CF89}"));
        workplaceTemplates[0].add(new Id("{35F8A86E-62FE-4D0E-B079-A04A18FA865A}"));
        workplaceTemplates[0].add(new Id("{330424D3-B3F5-4E3F-8BA6-803291DA54E9}"));
        workplaceTemplates[0].add(new Id("{9B01E9CB-2191-4207-9365-C159267770CE}"));
        workplaceTemplates[0].add(new Id("{D68E22E9-2673-44F3-8908-01EF6E065521}"));
        workplaceTemplates[0].add(new Id("{1E128818-1475-4E09-AAB4-137928E12DBF}"));
        workplaceTemplates[0].add(new Id("{52994E29-99E8-4446-86D7-62899C1A8037}"));
        workplaceTemplates[0].add(new Id("{9E92D567-6197-459C-985A-CFA7D8F67CA0}"));
        workplaceTemplates[0].add(new Id("{629A727D-700F-4357-A4C0-F1ACE5AF6C0B}"));
        workplaceTemplates[0].add(new Id("{036880FC-862B-4446-A515-0979909A4FE7}"));
                
        // DITA Publishing
        ditaPublishing[0] = new ArrayList<Id>();
        ditaPublishing[0].add(new Id("{96660FB0-E92F-4730-8D71-7603DDC45F13}"));
        ditaPublishing[0].add(new Id("{679619B0-6030-45CE-B2DD-EDD3B6C28D0C}"));
        ditaPublishing[0].add(new Id("{E22C50B9-C778-451C-A493-A9A205655F02}"));
        ditaPublishing[0].add(new Id("{8CB74303-AA93-4D19-AFC5-1F2461D63EBE}"));
        ditaPublishing[0].add(new Id("{4B24453F-3966-46B0-A31C-F35BD37C65AB}"));
        ditaPublishing[0].add(new Id("{D66D42A6-3756-4BF4-81D2-2DA0574A1A1B}"));
        ditaPublishing[0].add(new Id("{CDA75AFF-965B-4B66-BA9F-345C7F1F8BC9}"));
        ditaPublishing[0].add(new Id("{E729C0BE-F9C2-4D78-8AB8-CD4854F9328A}"));
        ditaPublishing[0].add(new Id("{E893AB30-2617-4EB1-BF94-916A14E48F7C}"));
        ditaPublishing[0].add(new Id("{311EC0F4-2DA3-43F3-AB54-E2F29392FE14}"));
        ditaPublishing[0].add(new Id("{1524962C-8322-418D-9F07-C8A94BF059B8}"));
        ditaPublishing[0].add(new Id("{9DB311B9-FDFC-4D61-9FC5-3A03C09C6F07}"));
        ditaPublishing[0].add(new Id("{8DF988CE-58C1-4032-9037-FB71FDCECB11}"));
        
        // CFS ICI Lockdown
        cfsIciLockdown[0] = new ArrayList<Id>();
        // A one-id bucket still takes the IN-clause path; addInClause turns it into object_id IN
        // (?) with a single binding.
        cfsIciLockdown[0].add(new Id("{B4F2CA90-E36F-4F25-8151-C40E6652115D}"));
        
        // Content Engine Base class definitions
        contentEngineBase[1] = new ArrayList<Id>();
        // The class-definition buckets start here; each list becomes the id filter for the
        // ClassDefinition update built by getAddOnTagStatements.
        contentEngineBase[1].add(new Id("{65CC2041-96D5-4FB9-88F1-8C568B29E4CD}"));
        
        // CFS Image Services class definitions
        cfsIs[1] = new ArrayList<Id>();
        cfsIs[1].add(new Id("{4E96CBD5-8FEA-4309-BF00-D50D4AD0861F}"));
        cfsIs[1].add(new Id("{0E628F78-AF62-49D9-88CB-18B6F4E89210}"));
        
        // Process Engine class definitions
        processEngine[1] = new ArrayList<Id>();
        processEngine[1].add(new Id("{902C0C1F-65DC-4925-B8FA-B4ECA4AD752A}"));
        processEngine[1].add(new Id("{193E5683-C724-4C3B-8D55-F4091B9B7222}"));
        
        // Publishing class definitions
        publishing[1] = new ArrayList<Id>();
        publishing[1].add(new Id("{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}"));
        publishing[1].add(new Id("{468E5D1F-DBB2-485A-A96B-8E4781D5EAB5}"));
        
        // Stored Search class definitions
        storedSearch[1] = new ArrayList<Id>();
        storedSearch[1].add(new Id("{D508E302-7E74-42F4-A7D7-B985DD333509}"));

        // Workplace Base class definitions
        workplaceBase[1] = new ArrayList<Id>();
        workplaceBase[1].add(new Id("{F498BFAD-80BE-412F-AE3A-69DE2D1496ED}"));
        workplaceBase[1].add(new Id("{60CFAD68-024C-4489-9D04-87CCB989D0A2}"));
        workplaceBase[1].add(new Id("{9535A423-25DC-461F-93FF-94373ABA2027}"));
        workplaceBase[1].add(new Id("{B0D92FCB-25F2-4979-B66A-3527A63704B5}"));
        
        // Workplace Roles class definitions
        workplaceRoles[1] = new ArrayList<Id>();
        workplaceRoles[1].add(new Id("{741EB057-9EBB-4401-86E3-C878BDDCD846}"));
        
        // Workplace eMail class definitions
        workplaceEmail[1] = new ArrayList<Id>();
        workplaceEmail[1].add(new Id("{BFA64F40-5C45-45B1-B540-B5BA3CA08AAB}"));
        workplaceEmail[1].add(new Id("{95D9616A-1800-4499-BE69-8F6B64B82D91}"));
        
        // Workplace Forms class definitions
        workplaceForms[1] = new ArrayList<Id>();
        workplaceForms[1].add(new Id("{D2D9E2EC-7635-4CCA-8781-0D63A68C1382}"));
        workplaceForms[1].add(new Id("{F007569B-B179-40CB-8EE8-D236AEA6C157}"));
        workplaceForms[1].add(new Id("{09B92B05-3E6E-431A-B160-AA1DB593EA4D}"));
        workplaceForms[1].add(new Id("{F9A1F1E9-354B-49C5-AEC5-8FC81F2B3A11}"));
        workplaceForms[1].add(new Id("{AACA69EF-30E9-44DB-A9F9-0C6157A1AFBA}"));
        workplaceForms[1].add(new Id("{7FEAC4C8-CB63-41C1-B7DC-19C7AB9E1882}"));
        
        // Workplace Templates class definitions
        workplaceTemplates[1] = new ArrayList<Id>();
        workplaceTemplates[1].add(new Id("{0D6EE258-EC6A-4366-9DB5-257584686044}"));
        workplaceTemplates[1].add(new Id("{79954A4A-A14B-4099-B732-5C10AA22F7D0}"));
        workplaceTemplates[1].add(new Id("{61F6F570-6F6B-4B39-A2F2-D3B9E33AD949}"));
        
        // DITA Publishing class definitions
        ditaPublishing[1] = new ArrayList<Id>();
        ditaPublishing[1].add(new Id("{1A2EAD74-4EA0-4EDF-80EA-F25D837B6893}"));
        ditaPublishing[1].add(new Id("{D0AA2151-BB3F-4730-A1D2-4387813F6652}"));
        ditaPublishing[1].add(new Id("{7271E924-7FE3-4E0B-BA5B-B4FBD7C92DF0}"));
        ditaPublishing[1].add(new Id("{C19830DF-F27C-4FA8-A4B2-B57B3929B1C9}"));
        ditaPublishing[1].add(new Id("{61F05F64-DBDB-4B54-8D89-52A1E77D6035}"));
        ditaPublishing[1].add(new Id("{BB9A4F20-887A-4448-82E9-0B2A5E777680}"));
        ditaPublishing[1].add(new Id("{7CAE0615-0F6A-4327-8502-55893E2035B9}"));
        ditaPublishing[1].add(new Id("{92C7C70F-8ABC-49AC-B648-14C387181DCF}"));
        ditaPublishing[1].add(new Id("{8E04998E-FFB7-4FB9-A9C7-58C0A83C4F3E}"));
        ditaPublishing[1].add(new Id("{E8822444-AB2F-4B09-B1D3-18D46B6CED34}"));
        ditaPublishing[1].add(new Id("{553E39D9-03A4-4F55-A61C-AA3B793AE3DE}"));
        ditaPublishing[1].add(new Id("{41E97FCC-E2ED-4A42-B7B4-91D8A6F13224}"));
        ditaPublishing[1].add(new Id("{D0874A72-374C-488C-808A-3E1F307F85E1}"));
        ditaPublishing[1].add(new Id("{6B39C255-0BFA-4BE6-923F-F10EFDE81281}"));
        ditaPublishing[1].add(new Id("{63CE0D34-9022-4F18-A6E8-DD5862D11DA2}"));
        ditaPublishing[1].add(new Id("{A4815720-49F5-40DE-8C70-0403A4E2E3EF}"));
        
        // Workplace XT Extensions class definitions
        workplaceXtExtensions[1] = new ArrayList<Id>();
        // Only index 1 is assigned for this add-on. Index 0 stays null, so the propertyTemplates
        // entry put for it below maps to null, and createAddOnTags skips the GlobalPropertyDef
        // update for it through its null check.
        workplaceXtExtensions[1].add(new Id("{4775D110-30E7-4142-87A3-BFFECCC5E996}"));
                
        // Workplace Base choice lists
        workplaceBase[2] = new ArrayList<Id>();
        // Only three add-ons have an index-2 bucket, so Cvl rows are tagged only for those.
        workplaceBase[2].add(new Id("{99B9CE24-57CD-4332-8FE6-E50404D08902}"));
                  
        // Workplace Forms choice lists
        workplaceForms[2] = new ArrayList<Id>();
        workplaceForms[2].add(new Id("{976DED50-6B92-4DD4-BDA3-A61C94FA0407}"));
        
        // Workplace Templates choice lists
        workplaceTemplates[2] = new ArrayList<Id>();
        workplaceTemplates[2].add(new Id("{D5B8DB32-4133-424C-998A-209D890C7BD6}"));
        
        // Property template buckets
        propertyTemplates.put(SystemAddOnId.CONTENT_ENGINE_BASE, contentEngineBase[0]);
        propertyTemplates.put(SystemAddOnId.CFS_IS, cfsIs[0]);
        propertyTemplates.put(SystemAddOnId.PROCESS_ENGINE, processEngine[0]);
        propertyTemplates.put(SystemAddOnId.APPLICATION_BASE, applicationBase[0]);
        propertyTemplates.put(SystemAddOnId.PUBLISHING, publishing[0]);
        propertyTemplates.put(SystemAddOnId.STORED_SEARCH, storedSearch[0]);
        propertyTemplates.put(SystemAddOnId.WORKPLACE_BASE, workplaceBase[0]);
        propertyTemplates.put(SystemAddOnId.WORKPLACE_TEMPLATES, workplaceTemplates[0]);
        propertyTemplates.put(SystemAddOnId.WORKPLACE_EMAIL, workplaceEmail[0]);
        propertyTemplates.put(SystemAddOnId.WORKPLACE_ROLES, workplaceRoles[0]);
        propertyTemplates.put(SystemAddOnId.WORKPLACE_FORMS, workplaceForms[0]);
        propertyTemplates.put(SystemAddOnId.DITA_PUBLISHING, ditaPublishing[0]);
        propertyTemplates.put(SystemAddOnId.WORKPLACE_XT_EXTENSIONS, workplaceXtExtensions[0]);
        propertyTemplates.put(SystemAddOnId.CFS_ICI_LOCKDOWN, cfsIciLockdown[0]);
        // Class definition buckets
        classDefinitions.put(SystemAddOnId.CONTENT_ENGINE_BASE, contentEngineBase[1]);
        classDefinitions.put(SystemAddOnId.CFS_IS, cfsIs[1]);
        classDefinitions.put(SystemAddOnId.PROCESS_ENGINE, processEngine[1]);
        classDefinitions.put(SystemAddOnId.PUBLISHING, publishing[1]);
        classDefinitions.put(SystemAddOnId.STORED_SEARCH, storedSearch[1]);
        classDefinitions.put(SystemAddOnId.WORKPLACE_BASE, workplaceBase[1]);
        classDefinitions.put(SystemAddOnId.WORKPLACE_TEMPLATES, workplaceTemplates[1]);
        classDefinitions.put(SystemAddOnId.WORKPLACE_EMAIL, workplaceEmail[1]);
        classDefinitions.put(SystemAddOnId.WORKPLACE_ROLES, workplaceRoles[1]);
        classDefinitions.put(SystemAddOnId.WORKPLACE_FORMS, workplaceForms[1]);
        classDefinitions.put(SystemAddOnId.DITA_PUBLISHING, ditaPublishing[1]);
        classDefinitions.put(SystemAddOnId.WORKPLACE_XT_EXTENSIONS, workplaceXtExtensions[1]);
        // Choice list buckets
        choiceLists.put(SystemAddOnId.WORKPLACE_BASE, workplaceBase[2]);
        choiceLists.put(SystemAddOnId.WORKPLACE_TEMPLATES, workplaceTemplates[2]);
        choiceLists.put(SystemAddOnId.WORKPLACE_FORMS, workplaceForms[2]);        
    }
    
    /**
     * Set the end phase for ObjectStore-based upgrades
     */
    @Override
    protected void initEndPhase()
    {
        // The end phase is whatever UpgraderRegistry reports as the final object-store phase.
        setEndPhase(UpgraderRegistry.getFinalObjectStorePhase());
    }
    
    /**
     * Work-horse: installs an upgrade add-on for an installed system add-on. 
     */
    @Override
    public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode)
    {
        // logStart and logEnd bracket the call; logEnd receives the same flag that decides whether
        // the phase advanced.
        logStart(retryCount, lastExceptionCode);
        
        // Stays true when the store has no installed system add-on or no matching UpgradeAddOn, so
        // those cases fall through to advancing the phase.
        boolean allInstalled = true;  // assume all are installed
        
        // Get the current epoch for GCD
        GCD.checkEpoch();
        
        // Are we running in MultiServer configuration...
        List si = GCDHelper.getRootedCollection(0L,
                                                GCDObjectType.SERVER_INSTANCES,
                                                GCDObjectType.SERVER_INSTANCE);
        // More than one server-instance entry under the GCD root counts as multi-server. A null or
        // single-entry collection gives false. The flag is read only in the catch below.
        boolean isMultiServerConfig = (si != null && si.size() > 1);
        
        // Check each installed AddOn to see if an UpgradeAddOn is available
        ArrayList<Id> installedSystemAddOns = new ArrayList<>();
        ObjectStoreImpl osImpl = getObjectStoreInstance();
        // The property is fetched before get_AddOnInstallationRecords reads it.
        osImpl.fetchProperty("AddOnInstallationRecords", null);
        AddOnInstallationRecordList aoirl = osImpl.get_AddOnInstallationRecords();        
        for (int i = 0; i < aoirl.size(); i++) {
            AddOnInstallationRecordImpl aoir = (AddOnInstallationRecordImpl)aoirl.get(i);
            // Records with any other installation status are skipped.
            if (InstallationStatus.INSTALLED.equals(aoir.get_InstallationStatus())) {
                PropertyImpl addOnPi = (PropertyImpl)aoir.getPropertiesImpl().get("AddOn");
                // The identity of the record's AddOn reference is a string; the following check
                // keeps non-id values away from the pattern test and the Id constructor.
                String addOnIdentity = addOnPi.getObjectReference().getObjectIdentity();
                if (Id.isId(addOnIdentity)){
                	// Tagging happens here, once for each installed system add-on, before the
                	// domain is searched. It therefore runs on every call, even when no
                	// UpgradeAddOn matches. Its IS NULL filter leaves already-tagged rows alone on
                	// repeat calls.
                	if(isSystemAddOn(addOnIdentity)) {
                		Id installedAddOnId = new Id(addOnIdentity);
                		installedSystemAddOns.add(installedAddOnId);
                		// Add tags during UpgradeAddOn process
                		createAddOnTags(installedAddOnId);
                    }
                }
            }
        }
        // With no installed system add-on, allInstalled keeps its initial true.
        if (installedSystemAddOns.size() > 0) {
            // Map is populated with installed AddOn Id,Upgrade AddOn pairs                 
            HashMap<Id, UpgradeAddOn> idToUAOMap = new HashMap<>();
            
            // Get upgrade add-ons from the domain ...
            DomainImpl domImpl =  CallState.getCallContext().getDomain();
            // The domain's AddOns property is fetched before get_AddOns reads it.
            domImpl.fetchProperty("AddOns", null);
            AddOnSet aos = domImpl.get_AddOns();
            
            // Iterate through the AddOns on the Domain looking for UpgradeAddOns 
            // If found, and it upgrades any of the installed AddOns it will be saved
            // in the idToUAOMap
            for (Iterator<AddOn> addOnIter = aos.iterator(); addOnIter.hasNext(); ) {
                AddOn ao = addOnIter.next();
                // Plain AddOns are ignored; only UpgradeAddOn instances can map an installed id to
                // an upgrade.
                if (ao instanceof UpgradeAddOn) {
                    UpgradeAddOn uao = (UpgradeAddOn)ao;                    
                    for (int i=0; i < installedSystemAddOns.size(); i++) { 
                        Id sysId = installedSystemAddOns.get(i);
                        // A later UpgradeAddOn that also lists the same installed id overwrites
                        // the earlier map entry. With several from-versions, the inner loop keeps
                        // going and can map several installed ids to the same UpgradeAddOn. A
                        // single from-version allows just one hit, so the loop breaks after it.
                        if (uao.get_FromVersions().contains(sysId)) {
                            idToUAOMap.put(sysId, uao);
                            // Move to the next upgrade add-on since there are no more applicable versions
                            if (uao.get_FromVersions().size() == 1) break;
                        }
                    }
                }
            }
            
            // An empty map leaves allInstalled true: system add-ons were found, but none has an
            // upgrade.
            if (idToUAOMap.size() > 0) {
                int numInstalled = 0;
                // HashMap key order is unspecified, so which matched add-on is handled in a given
                // call is not fixed.
                Iterator<Id> idIter = idToUAOMap.keySet().iterator();
                // Only the first entry of the map is installed in this pass
                if (idIter.hasNext()){
                    Id installedAddOnId = idIter.next();
                    UpgradeAddOn uao = idToUAOMap.get(installedAddOnId);
                    logger.info("Installing UpgradeAdd-On '" + uao.get_DisplayName() + "' ...");
                    // installAddOn only stages the change; the save that follows commits it, and
                    // any failure surfaces from that save.
                    osImpl.installAddOn(uao);
                    try {
                        osImpl.save(RefreshMode.REFRESH);

                        // Update tags during UpgradeAddOn process
                        updateAddOnTags(installedAddOnId, uao);

                        // numInstalled is at most 1 here. The comparison with the map size is true
                        // only when the map held a single entry. For example, two matches give 1
                        // != 2 and leave the phase unchanged.
                        numInstalled++;
                    }
                    catch (EngineRuntimeException ere) {
                        // The exception is ignored only when all three conditions hold: the code
                        // is E_CONSTRAINT_VIOLATED or E_RESOURCE_NOT_FOUND, there are several
                        // server instances, and the config flag is true. numInstalled then stays
                        // 0, so allInstalled becomes false.
                        if ((ere.getExceptionCode().equals(ExceptionCode.E_CONSTRAINT_VIOLATED) ||
                             ere.getExceptionCode().equals(ExceptionCode.E_RESOURCE_NOT_FOUND)) &&
                            isMultiServerConfig && ignoreUAOConstraintViolation) {
                            logger.traceDetail("Autoupgrade encountered E_CONSTRAINT_VIOLATED or E_RESOURCE_NOT_FOUND - " +
                                               "UpgradeAdd-On '" + uao.get_DisplayName() + "' was probably " +
                                               "installed on another server ...");
                        }
                        else {
                            // Any other failure propagates, so neither the phase update nor the
                            // cache-flush registration below is reached.
                            throw ere;
                        }
                    }
                    // Did we account for all possible system addons?
                    allInstalled = (numInstalled == idToUAOMap.size());
                }
            }
        }
                    
        if (allInstalled) {
            // The next phase is recorded only after every matched UpgradeAddOn has been handled,
            // or when there was none.
            updateNextPhase();
            // Hands a FlushObjectStoreCache action for the target store to TransactionListener. It
            // is registered under a name built from the target id, e.g. UpgradeAddOnInstaller_
            // followed by that id.
            TransactionListener.register("UpgradeAddOnInstaller_" + getTargetId(),
                                         new FlushObjectStoreCache(getTargetId()),
                                         null);
        }
        // false tells logEnd that work remains and the phase was not advanced.
        logEnd(allInstalled);
    }

    /**
     * UpgradeAddOns only apply to the system add-ons. 
     * 
     * @param addOnId the AddOn Id
     * @return true if system add-on; false otherwise
     */       
	private boolean isSystemAddOn(String addOnId) {
		// Uppercasing first lets lowercase hex in the identity match the uppercase character
		// classes.
		String strAddOnId = addOnId.toUpperCase();		
		// The pattern needs "{CE", then three characters from 0-9, comma or A-F, then "ADD", then
		// four groups of a hyphen plus one or more such characters, then "}". For example,
		// "{ce12aadd-1-2-3-4}" uppercases to a match, while "{CE12ADD-1-2-3-4}" fails because only
		// two characters precede ADD.
		boolean isSystemAddOn = strAddOnId.matches("\\{CE[0-9,A-F]{3}ADD(\\-[0-9,A-F]+){4}\\}");
		return isSystemAddOn;

    }
    
    
    /*
     * Re-tag the objects of the installed add-on with the upgraded add-on during the UpgradeAddOn install
     */
    private void updateAddOnTags(Id installedAddOn, UpgradeAddOn uao) {        
        // Only the first to-version is used, so the UpgradeAddOn must list at least one; get(0) on
        // an empty list throws.
        Id upgradedAddOnId = (Id)uao.get_ToVersions().get(0);
        
        // All three updates go into one list and run together. The close in the finally block runs
        // whether or not execution succeeds.
        DBStatementList updateStmts = new DBStatementList(getDBContext());
        
        // Update object_ids with the AddOn specific to the system add-on
        DBStatementUpdate updateCD = new DBStatementUpdate(getDBContext());
        // The filter is only addon_id equal to the installed id, not the bucket ids. Every row
        // carrying that tag moves to the upgraded id, whether createAddOnTags tagged it or it was
        // tagged before. For example, installed id A and to-version B set addon_id to B wherever
        // it is A.
        updateCD.setTableName("ClassDefinition");
        updateCD.setExpectedRowsAffected(-1, -1);
        // The SET binding, the upgraded id, is added before the WHERE binding, the installed id,
        // in the same order as their placeholders.
        updateCD.appendUpdateClause("addon_id = ?");
        updateCD.addUpdateInBinding(upgradedAddOnId);
        updateCD.appendWhereClauseWithBinding("addon_id = ?", installedAddOn);
        updateStmts.addStatement(updateCD);
        
        // Perform same steps as updateCD for updating GlobalPropertyDef
        DBStatementUpdate updateGPD = new DBStatementUpdate(getDBContext());
        // GlobalPropertyDef gets the same A-to-B rewrite, so the three tables stay consistent with
        // one another.
        updateGPD.setTableName("GlobalPropertyDef");
        updateGPD.setExpectedRowsAffected(-1, -1);
        updateGPD.appendUpdateClause("addon_id = ?");
        updateGPD.addUpdateInBinding(upgradedAddOnId);
        updateGPD.appendWhereClauseWithBinding("addon_id = ?", installedAddOn);
        updateStmts.addStatement(updateGPD);

        // Perform same steps as updateCD for updating Cvl
        DBStatementUpdate updateCvl = new DBStatementUpdate(getDBContext());
        // Cvl rows are rewritten the same way, including rows of add-ons that have no choice-list
        // bucket but already carry the installed id.
        updateCvl.setTableName("Cvl");
        updateCvl.setExpectedRowsAffected(-1, -1);
        updateCvl.appendUpdateClause("addon_id = ?");
        updateCvl.addUpdateInBinding(upgradedAddOnId);
        updateCvl.appendWhereClauseWithBinding("addon_id = ?", installedAddOn);
        updateStmts.addStatement(updateCvl);
        
        try {
            // The statements run here; until now they were only queued.
            updateStmts.executeAndCheckStatements();
        }
        finally {
            updateStmts.close();
        }
    }
    
    /*
     * Tag the untagged objects of an installed system add-on with its AddOn id
     */
    private void createAddOnTags(Id installedAddOn) {        
        // The string form is used only for the prefix test; the Id itself is what gets written as
        // the tag.
        String installedAddOnStr = installedAddOn.toString();
        // Impl logic based on id strings
        if (!installedAddOnStr.startsWith("{CE45")){
            return;
        }

        // Translate the installedAddOn: fetch using our active call context...
        AddOn supersedingAO = Factory.AddOn.fetchSupersedingInstance(
                CallState.getCallContext().getDomain(),
                installedAddOn,
                null);
        
        // The buckets are looked up by the superseding AddOn's id, while the value written into
        // addon_id is installedAddOn itself. A superseded id can thus pick its bucket through the
        // newer id.
        Id supersedingId = supersedingAO.get_Id();
        // The list may end up empty when no bucket applies; it is still executed and closed below.
        DBStatementList updateStmts = new DBStatementList(getDBContext());
        
        // Property Templates ...
        ArrayList<Id> objectIds = propertyTemplates.get(supersedingId);
        // A null entry (no bucket, or a bucket index never assigned) and an empty list are both
        // skipped. This also keeps addInClause from receiving an empty list.
        if (objectIds != null && objectIds.size() > 0) {
            getAddOnTagStatements(updateStmts, "GlobalPropertyDef", objectIds, installedAddOn);
        }

        // The ClassDefinition bucket is queued only when the map holds a non-empty list for this
        // id.
        objectIds = classDefinitions.get(supersedingId);
        if (objectIds != null && objectIds.size() > 0) {
            getAddOnTagStatements(updateStmts, "ClassDefinition", objectIds, installedAddOn);
        }

        // The Cvl bucket is queued only when the map holds a non-empty list for this id.
        objectIds = choiceLists.get(supersedingId);
        if (objectIds != null && objectIds.size() > 0) {
            getAddOnTagStatements(updateStmts, "Cvl", objectIds, installedAddOn);
        }
        
        try {
            // executeAndCheckStatements runs every queued update, and the close in the finally
            // block runs even when one of them fails.
            updateStmts.executeAndCheckStatements();
        }
        finally {
            updateStmts.close();
        }
    }
    
    /**
     * Queues one update that sets addon_id to addOnId on rows of tableName whose addon_id is still
     * null and whose object_id is in the bucket. Rows already tagged with any add-on are left
     * untouched. Nothing runs until the caller executes the list.
     */
    private void getAddOnTagStatements(DBStatementList stmts, String tableName,
                                       ArrayList<Id> objectIds, Id addOnId)
    {
        DBStatementUpdate stmtUpdate = new DBStatementUpdate(getDBContext());
        stmtUpdate.setTableName(tableName);
        stmtUpdate.setExpectedRowsAffected(-1, -1);

        stmtUpdate.appendUpdateClause("addon_id = ?");
        // This binding fills the single placeholder in the SET clause; the IN-clause bindings are
        // supplied separately by addInClause.
        stmtUpdate.addUpdateInBinding(addOnId);
        // Restricting to untagged rows is what lets this run on every upgrade call without
        // overwriting existing tags.
        stmtUpdate.appendWhereClause("addon_id IS NULL");

        // The object-id restriction is added as a further WHERE condition after the null test.
        addInClause(stmtUpdate, objectIds);

        // The statement is only queued on the caller's list.
        stmts.addStatement(stmtUpdate);
    }

    /**
     * Requires a non-empty list: the first placeholder and binding are written unconditionally
     * from get(0).
     */
    private void addInClause(DBStatementUpdate stmtUpdate, ArrayList<Id> objectIds)
    {
        // Construct the WHERE clause
        StringBuffer objectIdsIn = new StringBuffer(3 * objectIds.size() + 16);
        // The bindings are collected in the same order as the placeholders they fill.
        DBInBindingList objectIdBindings = new DBInBindingList();

        // Writing the first "?" outside the loop means each later id only adds ", ?", so no
        // trailing comma needs trimming.
        objectIdsIn.append("object_id IN (?");
        objectIdBindings.add(objectIds.get(0));
        // For three ids this builds "object_id IN (?, ?, ?)", 22 characters, within the initial
        // capacity of 3 * 3 + 16 = 25.
        for (int i = 1; i < objectIds.size(); i++) {
            objectIdsIn.append(", ?");
            objectIdBindings.add(objectIds.get(i));
        }
        objectIdsIn.append(")");
        // The finished IN condition joins the WHERE clause after "addon_id IS NULL".
        stmtUpdate.appendWhereClause(objectIdsIn.toString());
        // The binding list must line up one-to-one with the placeholders built above.
        stmtUpdate.setInBindings(objectIdBindings);        
    }
    
    /**
     * Holds an object store id and, when run, flushes that store's metadata cache; doUpgrade
     * registers it once the phase has advanced.
     */
    private class FlushObjectStoreCache implements PrivilegedExceptionAction
    {
        /**
         * The store whose cache is flushed; it is set once by the constructor.
         */
        Id osId;
                
        FlushObjectStoreCache(Id objectStoreId)
        {
            osId = objectStoreId;
        }
        
        @Override
        public Object run()
        {
            // The flush targets only the one store captured at construction.
            ObjectStoreCache.flushCache(osId);
            // The guard skips building the message string when detail tracing is off.
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("UpgradeAddOnInstaller for ObjectStore " +
                                   osId + " has flushed the metadata cache");
            }                
            // The action yields no result, so null is returned.
            return null;
        }
    }

    // Determines whether a ConstraintViolation or ResourceNotFound exception is ignored
    // during autoupgrade in multi-server configurations
    static final boolean ignoreUAOConstraintViolation =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.upgrade.ignoreUAOConstraintViolation", true);

    // Master lists
    private static HashMap<Id, ArrayList<Id>> propertyTemplates = new HashMap<>();
    /**
     * Keyed like propertyTemplates; the values are the index-1 lists from the add-on arrays.
     */
    private static HashMap<Id, ArrayList<Id>> classDefinitions = new HashMap<>();
    /**
     * Only three keys are ever put here; every other lookup returns null.
     */
    private static HashMap<Id, ArrayList<Id>> choiceLists = new HashMap<>();
    /**
     * Each array's length is the number of bucket indexes that add-on can use: 2 means property
     * templates and class definitions, 3 adds choice lists.
     */
    private static ArrayList<Id>[] contentEngineBase = new ArrayList[2];
    private static ArrayList<Id>[] cfsIs = new ArrayList[2];
    private static ArrayList<Id>[] processEngine = new ArrayList[2];
    /**
     * Length 1, because this add-on has only a property-template bucket and no classDefinitions
     * entry.
     */
    private static ArrayList<Id>[] applicationBase = new ArrayList[1];
    private static ArrayList<Id>[] publishing = new ArrayList[2];
    private static ArrayList<Id>[] storedSearch = new ArrayList[2];
    /**
     * Length 3, because this add-on has property-template, class-definition and choice-list
     * buckets.
     */
    private static ArrayList<Id>[] workplaceBase = new ArrayList[3];
    private static ArrayList<Id>[] workplaceTemplates= new ArrayList[3];
    private static ArrayList<Id>[] workplaceEmail = new ArrayList[2];
    private static ArrayList<Id>[] workplaceRoles = new ArrayList[2];
    private static ArrayList<Id>[] workplaceForms = new ArrayList[3];
    private static ArrayList<Id>[] ditaPublishing = new ArrayList[2];
    /**
     * Length 2, but only index 1 is ever assigned.
     */
    private static ArrayList<Id>[] workplaceXtExtensions = new ArrayList[2];
    /**
     * Length 1, for its single property-template bucket.
     */
    private static ArrayList<Id>[] cfsIciLockdown = new ArrayList[1];; 
    
}
