package com.fentanix.apiimpl.util;

/**
 * The subsystems of the server for logging. Each has its own trace loggers, named
 * "filenet_tracing.&lt;subsystem&gt;.&lt;trace flag&gt;", whose levels the trace flags of the
 * subsystem configuration set; {@link #toString()} gives the subsystem part of those names.
 */
public enum SubSystem
{
    API,
    CBR,
    Database,
    GCD,
    MetaDataCache,
    Publish,
    WSI,
    EJB,
    Engine,
    ContentStorage,
    Security,
    Events,
    ContentCache,
    FixedContentProvider,
    AsynchronousProcessing,
    CFSDaemon,
    SSI,
    Search,
    CodeModule,
    Error,
    CFSImportAgent,
    Replication,
    SweepFramework,
    Handlers,
    ThumbnailGeneration,
    AuditDisposition,
    ServerCommunication,
    ContentConversion
}
