package com.fentanix.apiimpl.query.parser;

/**
 * INFOLDER or INSUBFOLDER: three children, the PropertyExp, the FolderOp and the folder (a Literal
 * holding a path or an id).
 */
public class FolderPredicate extends SimpleNode
{
    public FolderPredicate(int id)
    {
        super(id);
    }
}
