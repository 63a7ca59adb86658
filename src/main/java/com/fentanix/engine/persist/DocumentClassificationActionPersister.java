/*
 * Before an object whose class passes the document classification action kind check is created or
 * updated, looks in the Subscription table for another row with the same classify MIME type whose
 * class is the object's own class or any class below it. If one exists, the change fails with
 * E_NOT_UNIQUE. The class list is built by a recursive walk that adds each placeholder and its
 * bind value in step, so the SQL and the bindings stay aligned. The check runs before the
 * superclass's preExecuteChange.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.util.Logger;

public class DocumentClassificationActionPersister extends ActionPersister
{
	private static final Logger gLogger = Logger.getLogger(DocumentClassificationActionPersister.class, SubSystem.Engine);

	@Override
	public void reset()
	{
		super.reset();
	}

	@Override
	protected void preExecuteChange()
	{
		if (gLogger.isDetailTraceEnabled())
		{
			gLogger.traceEnter();
		}
		if ((executeChangeOp == ExecuteChangeOperation.CREATE) || (executeChangeOp == ExecuteChangeOperation.UPDATE))
		{
			// Objects of other classes, and delete operations, skip the uniqueness check and go
			// straight to the superclass.
			boolean isDCA = getOSCache().isKindOf(classInfo, Constants.Class_DocumentClassificationAction); 
			if (isDCA)
			{
				// Create and update both require a MimeType value; without one the call throws
				// E_REQUIRED_VALUE_ABSENT before any query runs.
				Property propMimeType = obj.getPropertyWithValueSet("MimeType");
				if (propMimeType == null)
				{
					throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT);
				}
				String mimeType = propMimeType.getStringValue();
				
				// Look for another classification action of this class or a subclass with the same MIME type
				DBContext dbContext = CallState.getCallContext().getDBContext(getObjectStoreId());
				DBStatement stmt = new DBStatement(dbContext);
				DBInBindingList inBindingValues = new DBInBindingList();
				// Bindings must follow placeholder order, so the MIME type comes first for
				// classify_mime_type.
				inBindingValues.add(mimeType);
				// The object's own class id is bound first to match the leading "?". Each subclass
				// of the object's class then adds ", ?" and one id. Example: two subclasses, one
				// with a child, gives "in (?, ?, ?, ?)" with four ids in the same order.
				inBindingValues.add(classInfo.getClassId());
				StringBuffer sqlBuf = new StringBuffer(256);
				sqlBuf.append("SELECT 1 FROM ");
				sqlBuf.append(stmt.getQualifiedDBObjectName("Subscription"));
				sqlBuf.append(" WHERE classify_mime_type = ? ");
				sqlBuf.append("AND object_class_id in (?");
				addSubClasses(classInfo, sqlBuf, inBindingValues);
				sqlBuf.append(")");
				// On update, the object's own row would match itself, so it is excluded by id.
				// That id is bound last, after every class id, to fill the trailing placeholder.
				if (executeChangeOp == ExecuteChangeOperation.UPDATE)
				{
	    			sqlBuf.append(" AND object_id <> ? ");
	    			inBindingValues.add(obj.getObjectId());
				}
				stmt.addInBindingSQL(inBindingValues, sqlBuf.toString());
	    		// One integer column is declared; only whether any row comes back matters.
	    		stmt.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);
				DBResult result = stmt.execute();
				// A null result counts as no duplicate; any returned row is a conflict.
				if ( (result != null) && (result.nextRow()) )
				{
					if (gLogger.isSummaryTraceEnabled())
					{
						gLogger.traceSummary("DocumentClassificationAction already exists.");
					}
	                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE);
				}
				else
				{
					if (gLogger.isSummaryTraceEnabled())
					{
						gLogger.traceSummary("DocumentClassificationAction doesn't pre-exist.");
					}
				}
			}
		}
		// Reached only when no conflict was thrown, so superclass work never runs for a rejected
		// change.
		super.preExecuteChange();
		if (gLogger.isDetailTraceEnabled())
		{
			gLogger.traceExit();
		}
	}

	// Appends a bind placeholder and value for every subclass, recursively
	private void addSubClasses(ClassInfo clsInfo, StringBuffer sqlBuf, DBInBindingList inBindingValues)
	{
		// The walk is depth-first: each child's id is followed by its own descendants' ids before
		// the next sibling's.
		int count = clsInfo.getNumSubClasses();
		for(int i=0; i<count ; i++ )
		{
			Id childClassId = clsInfo.getSubClassId(i);
			sqlBuf.append(", ?");
    		inBindingValues.add(childClassId);
			ClassInfo childClassInfo = getOSCache().getClassInfo(childClassId);
			addSubClasses(childClassInfo, sqlBuf, inBindingValues);
		}
	}
}
