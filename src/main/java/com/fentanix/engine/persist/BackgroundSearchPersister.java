/*
 * Persists background-search objects and checks them before they are written. On create, it
 * rejects instances of the base class and enforces a unique DisplayName per class. It then fills
 * in the sweep target and search store references, turns the class's default SearchExpression into
 * literal query text stored as EffectiveSQL, and rebuilds and validates the parsed query against
 * the search-result class. On update, it blocks changes to properties used as query parameters
 * once the search has started or may be enabled. The nested SelectedItem, SelectedList and
 * GroupingSet classes analyse and rewrite the query tree, and GroupingSet also builds keys and
 * where clauses from grouped values.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.CmBackgroundSearchImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.query.parser.BuiltInFunction;
import com.fentanix.apiimpl.query.parser.ClassReference;
import com.fentanix.apiimpl.query.parser.CoalesceExp;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.ExtendedFunction;
import com.fentanix.apiimpl.query.parser.FunctionExp;
import com.fentanix.apiimpl.query.parser.GroupClause;
import com.fentanix.apiimpl.query.parser.Options;
import com.fentanix.apiimpl.query.parser.OrderClause;
import com.fentanix.apiimpl.query.parser.OrderProperty;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertyList;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParserHelper;
import com.fentanix.apiimpl.query.parser.SelectProp;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BackgroundSearchPersister extends SweepPersister {
	private static final Logger logger = Logger.getLogger(BackgroundSearchPersister.class, SubSystem.Engine);
	/**
	 * Set by doDeletionAction when it queues the delete of result rows. postExecuteChange then
	 * reads one extra statement result, and reset clears the flag so a later operation does not
	 * read a result that was never queued.
	 */
	boolean deleteASRs = false;
	/**
	 * Literal text written for Boolean values, both in substituted parameters and in generated
	 * where clauses.
	 */
	private static final String boolTrue = "TRUE";
	private static final String boolFalse = "FALSE";
	
	/**
	 * Clears per-operation state; only deleteASRs is kept between calls.
	 */
	@Override
	public void reset() {
		deleteASRs = false;
	}

	/**
	 * @see com.fentanix.engine.persist.BasePersist#initializeNewObject(Create) 
	 */
	@Override
	protected void initializeNewObject(Create createAction) {
		// The class name is compared, ignoring case, against both the literal base-class name and
		// the constant. Only subclasses get past this check to the inherited initialisation.
		String classIdentity = obj.getClassName();
		
		// disable creation of base class
		if ( classIdentity.equalsIgnoreCase("CmBackgroundSearch") || classIdentity.equalsIgnoreCase(Constants.Class_CmBackgroundSearch.toString())) {
			throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
												null, 
												ExceptionContext.PERSIST_BS_INSTANCES_REQUIRE_SUBCLASS,
												null);
		}
		
		super.initializeNewObject(createAction);
	}

	/**
	 * On create the order matters: setSweepTarget must supply SearchObjectStore before
	 * validateTarget reads it through getSourceOSId, and generateEffectiveSQL must store
	 * EffectiveSQL before validateTarget reads it back. On update, parameter checks run before the
	 * name check. Other operations go straight to the superclass, which always runs last.
	 */
	@Override
	protected void preExecuteChange() {
		if ( executeChangeOp == ExecuteChangeOperation.CREATE ) {
			enforceUniqueDisplayName();
			setSweepTarget();
			DaphneQuery rootNode = generateEffectiveSQL();
			validateTarget(rootNode);
		} else if ( executeChangeOp == ExecuteChangeOperation.UPDATE ) {
			validateParameterBasedUpdates();
			enforceUniqueDisplayName();
		}

		super.preExecuteChange();
	}
	
	/**
	 * Returns at once, without parsing anything, unless some non-system-owned property is dirty.
	 * Otherwise it parses the class's default SearchExpression, finds the first extracted
	 * parameter whose property is dirty, and rejects the update if SweepStartDate has a value or
	 * if the search is, or may be, enabled. The parameter found first follows HashSet order, which
	 * only affects which name appears in the error.
	 */
	private void validateParameterBasedUpdates() {
		boolean hasDirtyUserDefinedProps = false;

		for ( int i=0; i<classInfo.getNumProperties(); i++ ) {
			PropertyInfo pi = classInfo.getPropertyInfo(i);
			if ( !pi.isSystemOwnedProperty() ) {
				Property prop = obj.getDirtyProperty( pi.getSymbolicPropertyName() );
				if ( prop != null ) {
					hasDirtyUserDefinedProps = true;
					break;
				}
			}
		}
		
		if ( hasDirtyUserDefinedProps ) { 
			PropertyInfo pi = classInfo.getPropertyInfo( "SearchExpression" );
			String searchExpression = (String)pi.getDefaultValue();
			DaphneQuery rootNode = AdHocClassRetriever.parseDaphneQuery( getDBContext(), searchExpression );
			HashSet<String> parameterList = QueryParserHelper.extractQueryParameters( rootNode );
			Iterator<String> paramIter = parameterList.iterator();
			
			// Get the first parameter that is referenced in the search expression
			// and is also being updated.  
			String parameterBasedProperty = null;
			while ( paramIter.hasNext() ) {
				String paramName = paramIter.next();
				// The '@' delimiters become spaces and are trimmed, so a parameter "@Priority@"
				// maps to property "Priority".
				String propertyName = paramName.replaceAll( "@", " " ).trim();
				Property prop = obj.getDirtyProperty( propertyName );
				if ( prop != null ) {
					parameterBasedProperty = propertyName;
					break;
				}
			}
			
			// Process only those objects that have a sweep parameter property being updated
			// i.e.  skip objects that don't refer to modified "parameter" properties.
			if ( parameterBasedProperty != null ) {
				
				// Do not allow parameter based updates if the BackgroundSearch instance
				// has already started or if the BackgroundSearch instance is (or may be)
				// enabled.  
				Property prop = obj.getPropertyWithValueSet( "SweepStartDate" );
				if ( prop != null ) {
					throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
							null, 
							ExceptionContext.PERSIST_BS_NO_PARAM_UPDATES_AFTER_START,
							new Object[]{parameterBasedProperty});
				}

				// IsEnabled is read from preloadedObject, not obj. A missing value counts the same
				// as true, so only an explicit false lets the parameter change through.
				prop = preloadedObject.getPropertyWithValueSet( "IsEnabled" );
				if (( prop == null ) || ( prop.getBooleanValue().equals(Boolean.TRUE))) { 
					throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
							null, 
							ExceptionContext.PERSIST_BS_NO_PARAM_UPDATES_IF_ENABLED,
							new Object[]{parameterBasedProperty});
				}
			}
		}

	}
	
	@Override
	protected void doDeletionAction(EngineObjectImpl _obj, PropertyInfo propInfo) {
		

		// Result rows are removed with a direct DELETE on the result class's table, matched by
		// background_search_id, and queued in the same statement list. Any other property takes
		// the inherited deletion path.
		if ( propInfo.getPrimaryId().equals(Constants.Prop_SearchResults) ) {
			// try to delete the results
			ClassInfo asrClassInfo = this.getOSCache().getClassInfo(propInfo.getRequiredClassId());
	
			DBStatementDelete sqlDelete = new DBStatementDelete(this.getDBContext());
			
			sqlDelete.setTableName(asrClassInfo.getTableName());
			sqlDelete.appendWhereClauseWithBinding("background_search_id = ?",_obj.getObjectId());
			
			stmtList.addStatement(sqlDelete);
			deleteASRs = true;
		} else {
			super.doDeletionAction(_obj, propInfo);
		}
	}

	@Override
	protected void postExecuteChange() {
		super.postExecuteChange();
		// The flag makes the extra result read happen only when the delete above was actually
		// queued.
		if ( deleteASRs ) {
			// read the update count if element added (delete executed).
			stmtList.getNextResult();
		}
	}

	/**
	 * SweepTarget always becomes a reference to the ClassDefinition of the class that
	 * SearchResults requires. SearchObjectStore defaults to the current object store only when the
	 * caller has not supplied one.
	 */
	private void setSweepTarget() {
		PropertyInfo pi = classInfo.getPropertyInfo( "SearchResults" );
		ObjectReferenceBase orb = RetrieverClassBase.createEngineObjectIdentity( getDBContext().getObjectStoreId(), getOSCache().getClassInfo( "ClassDefinition" ), pi.getRequiredClassId(), getDBContext() );
		obj.getPropertiesImpl().putEngineObjectReference( "SweepTarget", orb, null, (byte)1 );

		if ( !obj.getPropertiesImpl().isPropertyPresent( "SearchObjectStore" ) ) {
			orb = RetrieverClassBase.createEngineObjectIdentity( null, getOSCache().getClassInfo( "ObjectStore" ), getDBContext().getObjectStoreId(), getDBContext() );
			obj.getPropertiesImpl().putEngineObjectReference( "SearchObjectStore", orb, null, (byte)1 );
		}
		return;
	}
	
	/**
	 * After the inherited checks, the owner must be non-null and must resolve to a User principal.
	 */
	@Override
	protected void validateOwner( SecurityId owner ) {
		super.validateOwner( owner );

    	if( owner == null ) {
    		throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED,
    											null,
    											ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER,
    											new Object[] {"Owner"} );
    	}
    	
    	try {
			// The principal is looked up with PrincipalType.UNKNOWN, so any kind of principal
			// resolves here and is then filtered by the instanceof test.
			SecurityPrincipal prin = SecurityProvider.getPrincipalById( owner, PrincipalType.UNKNOWN );
			if ( !( prin instanceof User ) ) {
	    		throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED,
						null,
						ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER,
						new Object[] {"Owner"} );
			}
		} catch ( EngineRuntimeException ere ) {
    		// This catch also receives the non-User exception thrown just above, so every failure,
    		// lookup errors included, ends up as the same owner constraint error with the original
    		// exception chained as the cause.
    		throw new EngineRuntimeException( ere, ExceptionCode.E_CONSTRAINT_VIOLATED,
					null,
					ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER,
					new Object[] {"Owner"} );
			
		}
	}

	/**
	 * Ensures that no two CmSweep instances of the same class are permitted
	 * with the same DisplayName.
	 * 
	 * The check is only performed if DisplayName was actually modified.
	 */
	protected void enforceUniqueDisplayName() {
		// Only a DisplayName that is dirty and has a value is checked, and null or empty names are
		// skipped. The bindings are added in placeholder order: name, class id, object id.
		// Excluding the object's own id keeps it from conflicting with itself. Because
		// object_class_id is part of the match, the same name is allowed in different classes.
		Property displayNameProp = obj.getDirtyPropertyWithValueSet("DisplayName");

		if (null != displayNameProp) {
			String displayName = displayNameProp.getStringValue();
			if (null != displayName && displayName.length() > 0) {
				DBInBindingList values = new DBInBindingList();
				values.add(displayName);
				values.add(classInfo.getClassId());
				values.add(obj.getObjectId());
				if(checkExists("Sweep", "display_name = ? AND object_class_id = ? AND object_id <> ?", values ) ) {
					throw new EngineRuntimeException(	ExceptionCode.E_NOT_UNIQUE, 
														null,
														ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE,
														new Object[] {"DisplayName", classInfo.getSymbolicClassName()});
				}
			}
		}
		return;
	}
	
	/**
	 * The class's default SearchExpression is used, not a value on the instance. It is parsed, its
	 * parameters are substituted, and the result is parsed again. Any failure, including the
	 * constraint errors raised during substitution, is rewrapped as E_BAD_PARAMETER naming
	 * SearchExpression.
	 */
	private DaphneQuery generateEffectiveSQL() {
		DaphneQuery rootNode = null;
		String effectiveSQL = null;
		
		// resolve parameter references in the class's default search expression
			PropertyInfo pi = classInfo.getPropertyInfo( "SearchExpression" );
			String searchExpression = (String)pi.getDefaultValue();
			try {
				rootNode = AdHocClassRetriever.parseDaphneQuery( getDBContext(), searchExpression );
				HashSet<String> parameterList = QueryParserHelper.extractQueryParameters( rootNode );
				effectiveSQL = replaceSearchParameters( searchExpression, parameterList );
				// Reparsing the substituted text makes the returned tree, which validateTarget
				// works on, contain literal values instead of parameters.
				rootNode = AdHocClassRetriever.parseDaphneQuery( getDBContext(), effectiveSQL );
			} catch ( Throwable t ) {
				throw new EngineRuntimeException( t, ExceptionCode.E_BAD_PARAMETER, new Object[]{ "SearchExpression", searchExpression } );
			}
		// Stored on the object so that validateTarget can read the same text back as the query
		// passed to validateSearch.
		obj.getProperties().putValue( "EffectiveSQL", effectiveSQL );
		return rootNode;
	}
	
	/**
	 * The first pass builds a map from each extracted parameter name to its ParameterInfo. Every
	 * parameter must name an existing class property that has a value set on this object. The
	 * second pass copies the text one character at a time and replaces each delimited parameter
	 * with its SQL form. An empty parameter set returns the expression unchanged.
	 */
	private String replaceSearchParameters( String searchExpression, HashSet<String> parameters ) {
		String  effectiveSQL = null;
		HashMap<String,ParameterInfo> parameterInfos = null;

		Iterator<String> paramIter = parameters.iterator();
		while ( paramIter.hasNext() ) {
			if ( parameterInfos == null ) {
				parameterInfos = new HashMap<String, ParameterInfo>();
			}
			String paramName = paramIter.next();
			String propertyName = paramName.replaceAll( "@", " " ).trim();
			
			PropertyInfo pi = classInfo.getPropertyInfoNoError( propertyName );
			if ( pi == null ) {
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
													null, 
													ExceptionContext.PERSIST_BS_PARAM_PROPERTY_NOT_FOUND,
													new Object[]{ propertyName,	
																  paramName,
																  classInfo.getSymbolicClassName()});
			}
			
			// A parameter whose property has no value on this object cannot be substituted, so
			// creation fails here.
			PropertyImpl prop = (PropertyImpl)obj.getPropertyWithValueSet( propertyName );
			if ( prop == null ) {
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
						null, 
						ExceptionContext.PERSIST_BS_PARAM_MISSING_VALUE,
						new Object[]{ propertyName,	paramName } );
			}
			
			ParameterInfo paramInfo = new ParameterInfo( paramName, pi, prop );
			parameterInfos.put( paramName, paramInfo );
			
		}
		
		// Null only when the parameter set was empty, because the map is created on the first
		// iteration.
		if ( parameterInfos != null ) {
			
			// process the search expression looking for replaceable parameters
			StringBuffer sqlBuffer = new StringBuffer( searchExpression.length() );
			int i = 0;
			while ( i < searchExpression.length() ) {
				char ch = searchExpression.charAt(i++);
				// A quoted run is copied verbatim up to the matching quote character, so an '@'
				// inside a literal such as 'a@b@' is never substituted.
				if ( ( ch == '\'' ) || ( ch == '\"' )) {
					char stopChar = ch;
					sqlBuffer.append(ch);
					do {
						ch = searchExpression.charAt(i++);
						sqlBuffer.append(ch);
					} while ( ( ch != stopChar ) && ( i < searchExpression.length() ));
				} else if ( ch == '@' ) {
					char stopChar = ch;
					StringBuffer paramName = new StringBuffer();
					paramName.append(ch);
					do {
						ch = searchExpression.charAt(i++);
						paramName.append(ch);
					} while (( ch != stopChar ) && ( i < searchExpression.length() ));
					
					// A name left unterminated at the end of the text is not copied to the output.
					if ( ch == stopChar ) {
						String name = paramName.toString();
						ParameterInfo paramInfo = parameterInfos.get( name );
						if ( paramInfo == null ) {
							throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
									null, 
									ExceptionContext.PERSIST_BS_PARAM_MISSING_INFO,
									new Object[]{ name } );
						}
						// For example, an integer parameter with value 5 becomes 5, and a list of
						// strings a and b becomes ('a','b').
						sqlBuffer.append( paramInfo.getSQL() );
					}
				} else {
					sqlBuffer.append( ch );
				}
			}
			effectiveSQL = sqlBuffer.toString();
		} else {
			effectiveSQL = searchExpression;
		}
		return effectiveSQL;
	}
	
	/**
	 * Checks the query against the result class that SearchResults requires. Every GROUP BY
	 * property must exist there. A selected item whose target exists must not be system-owned, MIN
	 * and MAX cannot target binary properties, and SUM and COUNT need a double or long target.
	 * Items whose target is missing are only traced. Finally, the rebuilt tree is passed to
	 * validateSearch.
	 */
	private void validateTarget( DaphneQuery rootNode ) {
		
		if ( logger.isDetailTraceEnabled() ) { 
			StringBuffer sb = new StringBuffer();
			dumpNodeToBuffer(sb,"",rootNode);	
			logger.traceDetail( classInfo.getSymbolicClassName() + ": query tree prior to (possible) alteration: \n" + sb.toString() );
		}
		

		// validate grouped and selected properties against the search result class
		PropertyInfo pi = classInfo.getPropertyInfo( "SearchResults" );
		Id asrClassId = pi.getRequiredClassId();
		ClassInfo asrCi = getOSCache().getClassInfo( asrClassId );

		Property propOrderByGroupedProperties = obj.getPropertyWithValueSet("OrderByGroupedProperties");		
		// OrderByGroupedProperties defaults to true when unset. MaximumExaminedRowCount defaults
		// to 0, which GroupingSet treats as no row cap.
		boolean orderByGroupedProperties = (propOrderByGroupedProperties != null)? propOrderByGroupedProperties.getBooleanValue().booleanValue() : true;
		
		Property propMaximumExaminedRowCount = obj.getPropertyWithValueSet("MaximumExaminedRowCount");		
		int maximumExaminedRowCount = (propMaximumExaminedRowCount != null)? propMaximumExaminedRowCount.getInteger32Value().intValue() : 0;
		
		// SelectedList must be built first, because building it rewrites aggregate select nodes in
		// the tree and because GroupingSet consults it to decide which properties can be ordered.
		SelectedList selectedList = new SelectedList( rootNode );
		GroupingSet groupingSet = new GroupingSet( rootNode, selectedList, orderByGroupedProperties, maximumExaminedRowCount );
		
		for ( int i=0; i<groupingSet.numGroupingEntries(); i++ ) {
			String groupingProperty = groupingSet.getGroupingEntry( i );
			pi = asrCi.getPropertyInfoNoError( groupingProperty );
			if ( pi == null ) {
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
						null, 
						ExceptionContext.PERSIST_BS_GROUPBY_PROPERTY_MUST_EXIST,
						new Object[]{ groupingProperty, asrCi.getSymbolicClassName() } );
			}
		}

		for( int i=0; i<selectedList.numSelectedItems(); i++ ) {
			SelectedItem si = selectedList.getSelectedItem( i );
			pi = asrCi.getPropertyInfoNoError( si.getTargetName() );
			
			if ( pi != null ) {
				if ( pi.isSystemOwnedProperty() ) {
					throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
							null, 
							ExceptionContext.PERSIST_BS_NO_SYSTEM_OWNED_PROPERTIES,
							new Object[]{ si.getTargetName(), asrCi.getSymbolicClassName() });
				} 			
				
				if (( si.getType() == SelectedItem.MIN ) ||  ( si.getType() == SelectedItem.MAX )) {
					if ( pi.getDataType() == TypeID.BINARY_AS_INT ) {
						throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
								null, 
								ExceptionContext.PERSIST_BS_INVALID_AGGREGATE_PROPERTY,
								new Object[]{ TypeID.getInstanceFromInt(pi.getDataType()), si.getTargetName(), si.getFunctionName() } );					
					}
				} else if (( si.getType() == SelectedItem.SUM ) || ( si.getType() == SelectedItem.COUNT )) {
					if ( pi.getDataType() != TypeID.DOUBLE_AS_INT ) {
						if (pi.getDataType() != TypeID.LONG_AS_INT) {
							throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
									null, 
									ExceptionContext.PERSIST_BS_INVALID_AGGREGATE_PROPERTY,
									new Object[]{ TypeID.getInstanceFromInt(pi.getDataType()), si.getTargetName(), si.getFunctionName() } );																
						}
					}
				}
			} else {
				// A missing target is not an error; the trace only notes that nothing will be
				// captured for this item.
				if ( logger.isDetailTraceEnabled()) {
					logger.traceDetail("BackgroundSearchPersister: selected item '" + si.getResultName() + "' with target property '" + si.getTargetName() + "' does not exist on CmAbstractSearchResult class '" + asrCi.getSymbolicClassName() + "'!  No results will be captured from selected item '" + si.getResultName() + "'.");
				}
			}
		}

		@SuppressWarnings("boxing")
		int pageSize = obj.getProperties().getInteger32Value("SweepBatchSize");
		
		String effectiveSQL = obj.getProperties().getStringValue("EffectiveSQL");
		
		if ( logger.isDetailTraceEnabled() ) {
			StringBuffer sb = new StringBuffer();
			dumpNodeToBuffer(sb,"",groupingSet.getModifiedQuery());	
			logger.traceDetail( classInfo.getSymbolicClassName() + ": calling validateSearch with query tree: \n" + sb.toString() );
		}
		
		// The search is validated against SearchObjectStore when present, otherwise against the
		// current store, using both the EffectiveSQL text and GroupingSet's rebuilt tree.
		AdHocClassRetriever.validateSearch(	getSourceOSId((CmBackgroundSearchImpl)obj, getDBContext().getObjectStoreId()),
											effectiveSQL,
											groupingSet.getModifiedQuery(),
											null, 
											pageSize,  
											true,
											SearchMode.ROWS, 
											false,
											false );
										
		return;
	}
	
	/**
	 * Public and static so that callers holding only a CmBackgroundSearchImpl can work out the
	 * store it searches: SearchObjectStore when present, else the given default.
	 */
	public static Id getSourceOSId( CmBackgroundSearchImpl bsImpl, Id defaultObjectStoreId ) {
		Id sourceOSId = defaultObjectStoreId;
		
		if ( bsImpl.getProperties().isPropertyPresent("SearchObjectStore")) {
			sourceOSId = bsImpl.getProperties().getIdValue("SearchObjectStore");
		}
		return sourceOSId;
	}

	// Appends an indented textual dump of the query tree rooted at node.
	public static void dumpNodeToBuffer( StringBuffer sb, String prefix, SimpleNode node ) {
		if ( node == null ) {
			sb.append( prefix + "    Null Node" );
			return;
		}
		sb.append( node.toString(prefix) );
		sb.append( "\n" );
		// Each level adds four spaces of indent. A null child gets its own "Null Node" line, while
		// a null root is written without a trailing newline.
		int numChildren = node.jjtGetNumChildren();
		if ( numChildren > 0 ) {
			for ( int i=0; i<numChildren; i++ ) {
				SimpleNode n = (SimpleNode)node.jjtGetChild(i);
				if ( n != null ) {
					dumpNodeToBuffer( sb, prefix + "    ", n );
				} else {
					sb.append( prefix + "    Null Node\n" );
				}
			}
		}
	}
	
	/**
	 * Holds one parameter's value and renders it as query literal text. Enumerated-cardinality and
	 * binary properties are rejected when it is built. The rendered text is cached in sqlValue on
	 * the first getSQL call.
	 */
	private class ParameterInfo {
		private String name;
		private Object value;
		private int dataType;
		private int cardinality;
		private String sqlValue;
		
		ParameterInfo( String paramName, PropertyInfo pi, PropertyImpl prop ) {
			this.name = paramName;
			// Cardinality is kept as its numeric value; 1 and 2 are the cases handled below.
			cardinality = pi.getCardinality().getValue();
			if ( cardinality == 1 ) { // enumerated cardinality
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
						null, 
						ExceptionContext.PERSIST_BS_PARAM_ENUM_NOT_ALLOWED,
						new Object[]{ pi.getSymbolicPropertyName(), paramName } );
			}
			dataType = pi.getDataType();
			if ( dataType == TypeID.BINARY_AS_INT ) {
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
						null, 
						ExceptionContext.PERSIST_BS_PARAM_BINARY_NOT_ALLOWED,
						new Object[]{ pi.getSymbolicPropertyName(), paramName } );
			}
			
			// For object-valued properties the Id is stored, not the object, so that getSingleSQL
			// can cast it to Id.
			if ( dataType == TypeID.OBJECT_AS_INT ) {
				value = prop.getIdValue();
			} else {
				value = prop.getInstanceValue();
			}
			sqlValue = null;
		}
		
		@SuppressWarnings("unchecked")
		String getSQL() {
			// Computed at most once. A list value is rendered in parentheses with commas, so longs
			// 3 and 7 give (3,7) and an empty list gives ().
			if ( sqlValue == null ) {
				if ( cardinality == 2 ) { // list cardinality
					StringBuffer sb = new StringBuffer();
					sb.append("(");
					List <Object> listValue = (List<Object>)value;
					for ( int i=0; i<listValue.size(); i++ ) { 
						if ( i > 0 ) {
							sb.append(",");
						}
						sb.append( getSingleSQL( listValue.get(i) ));
					}
					sb.append(")");
					sqlValue = sb.toString();
				} else {
					sqlValue = getSingleSQL( value );
				}
			}
			return sqlValue;
		}
		
		private String getSingleSQL( Object value ) {
			// toString is the result for any data type the switch does not handle, such as
			// numbers.
			String strValue = value.toString();
			switch ( dataType ) {
				case TypeID.BOOLEAN_AS_INT:
					strValue = (((Boolean)value).booleanValue()?boolTrue:boolFalse );
					break;
					
				case TypeID.DATE_AS_INT:
					// The pattern writes the zone as, for example, -0500, and inserting ':' two
					// characters from the end turns it into -05:00.
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
					StringBuffer sb = new StringBuffer( sdf.format((Date)value) );
					strValue = sb.insert( sb.length()-2, ':' ).toString();
					break;
					
				// For example, it's becomes 'it''s'.
				case TypeID.STRING_AS_INT:
					// embedded quotes are doubled to keep the literal intact
					strValue = "'" + value.toString().replace( "'", "''" ) + "'";
					break;
					
				case TypeID.OBJECT_AS_INT:
					// Ids are written as OBJECT(id) using the Id's string form.
					strValue = "OBJECT(" + (Id)value + ")";
					break;
					
				default:
					break;
			}
			return strValue;
		}
	}
	
	/**
	 * Describes one select-list entry: its kind, the property name used for ordering (orderName),
	 * the name reported for the result (resultName), and the result-class property it fills
	 * (targetName). The type constants also index functionNames, which getFunctionName falls back
	 * to when functionName is null.
	 */
	public static class SelectedItem {
		
		public static final int NONE = 0;
		public static final int SELECT = 1;
		public static final int COUNT = 2;
		public static final int SUM = 3;
		public static final int MAX = 4;
		public static final int MIN = 5;
		public static final int CUSTOM = 6;
		public static final int BUILTIN = 7;
		
		private static final String functionNames[] = { "NONE", "SELECT", "COUNT()", "SUM()", "MAX()", "MIN()", "CUSTOM", "BUILTIN" }; 
		
		int type = 0;
		String orderName = null;
		String resultName = null;
		String targetName = null;
		String className = null;
		String functionName = null;		
		boolean isAggregate = false;
		
		@SuppressWarnings("unused")
		SimpleNode node = null;
		
		/**
		 * A non-empty alias becomes both result and target name. A plain property also sets
		 * orderName, and without an alias all three names are that property. An aggregate over a
		 * plain property takes order and result names from the property, and its target is the
		 * alias or "Expression" plus the index. Other functions become BUILTIN or CUSTOM. Nodes
		 * other than SelectProp leave type NONE and every name null.
		 */
		SelectedItem( SimpleNode sn, int selectedIndex ) {
			String alias = null;
			node = sn;
			if ( sn instanceof SelectProp ) {
				type = SELECT;
				SelectProp sp = (SelectProp)sn;
				
				if ( sp.getAlias() != null ) {
					if ( sp.getAlias().length() > 0 ) {
						resultName = sp.getAlias();
						targetName = sp.getAlias();
						alias = sp.getAlias();
					}
				}
				
				// The select node's first child is expected to be a PropertyExp; any other child
				// leaves the item with type SELECT and only the alias names set.
				sn = (SimpleNode)sp.jjtGetChild(0);
				if ( sn instanceof PropertyExp ) {
					PropertyExp pe = (PropertyExp)sn;
					sn = (SimpleNode)pe.jjtGetChild(0);
					if ( sn instanceof PropertySpec ) {
						PropertySpec ps = (PropertySpec)sn;
						if ( alias == null ) {
							orderName = ps.getPropertyName();
							resultName = ps.getPropertyName();
							targetName = ps.getPropertyName();
						} else {
							orderName = ps.getPropertyName();							
						}
					} else if ( sn instanceof FunctionExp ) {
						FunctionExp fe = (FunctionExp)sn;
						sn = (SimpleNode)fe.jjtGetChild(0);
						if ( sn instanceof ExtendedFunction ) {
							ExtendedFunction ef = (ExtendedFunction)sn;
							type = determineAggregateType(ef);
							if ( type != NONE ) {
								sn = (SimpleNode)sn.jjtGetChild(0);
								if ( sn instanceof PropertySpec ) {
									PropertySpec ps = (PropertySpec)sn;
									orderName = ps.getPropertyName();
									resultName = ps.getPropertyName();
									if (targetName==null) {
										targetName = "Expression" + selectedIndex;										
									}
									// With JJTree semantics this puts the property at index 0 of
									// the PropertyExp in place of the function expression, and
									// clears the alias, so the rebuilt query selects the bare
									// property.
									pe.jjtAddChild(ps,0);
									sp.setAlias("");
								}
							}
						} else {
							type = (sn instanceof BuiltInFunction)?BUILTIN:CUSTOM;
							if ( alias == null ) {
								resultName = "Expression" + selectedIndex;
								targetName = "Expression" + selectedIndex;
							}
						}
					}
				}
			}
		}
		
		/**
		 * Function types 1 to 4 map to COUNT, MAX, MIN and SUM, and any other type maps to NONE.
		 * The method also sets isAggregate as a side effect, which SelectedList relies on.
		 */
		private int determineAggregateType( ExtendedFunction ef ) {
			int aggregateType = NONE;
			
			// map the parser's function type to the aggregate type
			switch ( ef.getFunctionType() ) {
				case 1:
					aggregateType = COUNT;
					break;

				case 2:
					aggregateType = MAX;					
					break;
					
				case 3:
					aggregateType = MIN;										
					break;
				case 4:
					aggregateType = SUM;
					break;
					
				default:
					break;
			}
			
			isAggregate = ( aggregateType != NONE );
			return aggregateType;
		}		
		
		public boolean isAggregate( ) {
			return isAggregate;
		}
		
		public int getType() {
			return this.type;
		}
		
		public String getFunctionName() {
			if ( functionName == null ) {
				return functionNames[type];
			} else {
				return functionName;
			}
		}
		public String getResultName() {
			return this.resultName;
		}
		
		public String getTargetName() {
			return this.targetName;
		}
		
		public String getOrderName() {
			return this.orderName;
		}
		
		public String getClassName() {
			return this.className;
		}
 	}
	
	/**
	 * Only the first PropertyList child of the root is read. Items are numbered from 1, which
	 * feeds the generated "Expression" names. With no PropertyList the list is empty.
	 */
	public static class SelectedList {
	
		private ArrayList<SelectedItem> items = null;
		private boolean hasAggregates = false;
		private boolean hasCustom = false;
		
		public SelectedList( DaphneQuery rootNode ) {
			
			PropertyList propertyList = null;
			int numNodes = rootNode.jjtGetNumChildren();
			
			for ( int i=0; i < numNodes; i++ ) {
				SimpleNode sn = (SimpleNode)rootNode.jjtGetChild(i);
				if ( sn instanceof PropertyList ) {
					propertyList = (PropertyList)sn;
					break;
				}
			}
			
			items = new ArrayList<SelectedItem>();
			if ( propertyList != null ) {
				for ( int i=0; i<propertyList.jjtGetNumChildren(); i++ ) {
					SimpleNode sn = (SimpleNode)propertyList.jjtGetChild(i);
					SelectedItem si = new SelectedItem(sn,i+1);
					if ( si.isAggregate() ) {
						hasAggregates = true;
					} else if ( si.getType() == SelectedItem.CUSTOM ) {
						hasCustom = true;
					}
					items.add( si );
				}
			}
		}
		
		public boolean hasAggregates() {
			return hasAggregates;
		}
		
		public boolean hasCustomFunctions() {
			return hasCustom;
		}
		
		public int numSelectedItems() {
			return items.size();
		}
		
		public SelectedItem getSelectedItem( int index ) {
			return items.get(index);
		}
	}
	
	/**
	 * Builds a new query tree that takes over the original select list, class reference and where
	 * clause nodes and drops GROUP BY. It replaces ORDER BY with a rebuilt clause, or adds an
	 * ascending one over the grouped properties, then appends Options and applies the row cap. The
	 * moved nodes now have modifiedQuery as parent. It also records the grouping names used by
	 * getHashKey and getWhereClause.
	 */
	public static class GroupingSet {

		private ArrayList<String> groupings = new ArrayList<String>();
		private boolean isTotals = false;
		private DaphneQuery modifiedQuery;
		private int maximumExaminedRowCount;
		private boolean exhaustResults;
		
		private boolean hasGroupBy;
		private boolean allGroupByOrderable;
		private boolean hasOrderBy;
		private boolean allOrderByOrderable;
		
		public GroupingSet( DaphneQuery rootNode, SelectedList selectedList, boolean orderByGroupedProperties, int maximumExaminedRowCount ) {
			this.maximumExaminedRowCount = maximumExaminedRowCount;
			this.exhaustResults = true;
			
			hasGroupBy = false;
			allGroupByOrderable = true;
			hasOrderBy = false;
			allOrderByOrderable = true;
			
			modifiedQuery = new DaphneQuery( 3 );
			modifiedQuery.setQueryDistinct( rootNode.isQueryDistinct() );
			modifiedQuery.setText( rootNode.getText() );
			
			
			// A TOP N in the query is noted here but only rejected after the scan, because a cap
			// can only come from MaximumExaminedRowCount.
			boolean hasTopN = ( rootNode.getTopRows() !=  0 );
			boolean hasDistinct = rootNode.isQueryDistinct();
			OrderClause ooc = null;
			ArrayList<OrderProperty> orderableOrderByProperties = new ArrayList<OrderProperty>();
			GroupClause ogc = null;
			ArrayList<OrderProperty> orderableGroupByProperties = new ArrayList<OrderProperty>();
			Options options = null;
	
			int numNodes = rootNode.jjtGetNumChildren();
			int mQi = 0;
			for ( int i=0; i < numNodes; i++ ) {
				SimpleNode sn = (SimpleNode)rootNode.jjtGetChild(i);
				if ( sn instanceof PropertyList ) {
					modifiedQuery.jjtAddChild( sn, mQi++ );
					sn.jjtSetParent(modifiedQuery);
				} else if ( sn instanceof ClassReference ) {
					modifiedQuery.jjtAddChild( sn, mQi++ );
					sn.jjtSetParent(modifiedQuery);
				} else if ( sn instanceof WhereClause ) {
					modifiedQuery.jjtAddChild( sn, mQi++ );
					sn.jjtSetParent(modifiedQuery);
				} else if ( sn instanceof Options ) {
					options = (Options)sn;
				}  else if ( sn instanceof GroupClause ) {
					ogc = (GroupClause)sn;
					hasGroupBy = true;
					for ( int j=0; j<ogc.jjtGetNumChildren(); j++ ) {
						sn = (SimpleNode)ogc.jjtGetChild(j);
						if ( sn instanceof PropertySpec ) {
							PropertySpec ps = (PropertySpec)sn;
							// The name is recorded before canBeOrdered may rename the node to the
							// select item's order name, so groupings keep the target form that
							// validateTarget checks against the result class.
							groupings.add(ps.getPropertyName());
							
							// canBeOrdered runs first, even after an earlier failure, so later
							// nodes may still be renamed. After the first failure, later grouped
							// properties are still recorded but never ordered.
							if ( canBeOrdered( ps, selectedList, orderByGroupedProperties ) && allGroupByOrderable ) {
								OrderProperty op = new OrderProperty( 48 );
								op.setDirectionAscending( true );
								op.jjtAddChild( ps, 0 );
								ps.jjtSetParent( op );
								orderableGroupByProperties.add(op);
							} else {
								allGroupByOrderable = false;
								orderableGroupByProperties = null;
							}							
						}
					}					
				} else if ( sn instanceof OrderClause ) {
					ooc = (OrderClause)sn;
					hasOrderBy = true;
					// The loop stops at the first ORDER BY item that cannot be ordered. Items that
					// are neither a property nor a coalesce expression are left out.
					for ( int j=0; (j<ooc.jjtGetNumChildren()) && (allOrderByOrderable); j++ ) {
						OrderProperty oop = (OrderProperty)ooc.jjtGetChild(j);
						sn = (SimpleNode)oop.jjtGetChild(0);
						if ( sn instanceof PropertySpec ) {
							PropertySpec ps = (PropertySpec)sn;
							if ( canBeOrdered( ps, selectedList, true ) ) {
								// add to order by
								OrderProperty op = new OrderProperty( 48 );
								op.setDirectionAscending( oop.isDirectionAscending() );
								op.jjtAddChild( ps, 0 );
								ps.jjtSetParent( op );
								orderableOrderByProperties.add(op);
							} else {
								allOrderByOrderable = false;
							}
						} else if ( sn instanceof CoalesceExp ) {
							// Only the coalesce's first argument decides whether it can be
							// ordered, but the whole expression is moved into the new ORDER BY.
							CoalesceExp ce = (CoalesceExp)sn;
							PropertySpec ps = (PropertySpec)ce.jjtGetChild(0);							
							if ( canBeOrdered( ps, selectedList, true ) ) {
								// add to order by
								OrderProperty op = new OrderProperty( 48 );
								op.setDirectionAscending( oop.isDirectionAscending() );
								op.jjtAddChild( ce, 0 );
								ce.jjtSetParent( op );
								orderableOrderByProperties.add(op);
							} else {
								allOrderByOrderable = false;
								orderableOrderByProperties = null;
							}
						}
					}
				}
			}
		
			// TOP N is always rejected, and DISTINCT is rejected with aggregates or CUSTOM
			// functions. When ordering by grouped properties, an explicit ORDER BY is forbidden
			// and every grouped property must be orderable. Otherwise every ORDER BY item must be
			// orderable, and when grouping without ordering, every grouped property must be too.
			if ( hasTopN ) {
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
						null, 
						ExceptionContext.PERSIST_BS_TOPN_NOT_ALLOWED,
						null );				
			} else if ( hasDistinct && ( selectedList.hasAggregates() || selectedList.hasCustomFunctions() )) {
				throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
						null, 
						ExceptionContext.PERSIST_BS_DISTINCT_NOT_ALLOWED,
						null );												
			} else {
				if ( hasGroupBy && orderByGroupedProperties ) { 
					if ( hasOrderBy ) {
						throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
								null, 
								ExceptionContext.PERSIST_BS_ORDERBY_NOT_ALLOWED,
								null );												
					} else if ( !allGroupByOrderable ) {
						throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
								null, 
								ExceptionContext.PERSIST_BS_BAD_GROUPBY_W_OBGP,
								null );												
					}
				} else {
					if ( !allOrderByOrderable ) {
						throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
								null, 
								ExceptionContext.PERSIST_BS_BAD_ORDERBY,
								null );												
					} else if (( hasGroupBy ) && !orderByGroupedProperties && !allGroupByOrderable ) {
						throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, 
								null, 
								ExceptionContext.PERSIST_BS_BAD_GROUPBY_NO_OBGP,
								null );												
					}
				}
			}
			
			// An explicit ORDER BY takes precedence; otherwise the ascending grouped ordering is
			// used when enabled. Either list is non-null here because the checks above throw in
			// every case where it was nulled.
			if ( hasOrderBy && ( orderableOrderByProperties.size() > 0 )) {
				OrderClause oc = buildOrderClause( orderableOrderByProperties );
				modifiedQuery.jjtAddChild( oc, mQi++ );
				oc.jjtSetParent( modifiedQuery );				
			} else if ( hasGroupBy && orderByGroupedProperties && ( orderableGroupByProperties.size() > 0 )) {
				OrderClause oc = buildOrderClause( orderableGroupByProperties );
				modifiedQuery.jjtAddChild( oc, mQi++ );
				oc.jjtSetParent( modifiedQuery );				
			}	
			
			// Options are added at the next free index without advancing it, so they always come
			// last.
			if ( options != null ) {
				modifiedQuery.jjtAddChild( options, mQi );
				options.jjtSetParent(modifiedQuery);
			}
			
			// For example, a cap of 500 sets the query's top rows to 500 and clears
			// exhaustResults.
			if ( maximumExaminedRowCount > 0 ) {
				modifiedQuery.setTopRows( maximumExaminedRowCount );
				exhaustResults = false;
			}
		}
		
		private OrderClause buildOrderClause( ArrayList<OrderProperty> orderProperties ) {
			OrderClause oc = new OrderClause( 47 );
			for( int i=0; i<orderProperties.size(); i++ ) {
				oc.jjtAddChild( orderProperties.get(i), i );
				orderProperties.get(i).jjtSetParent(oc);
			}			
			return oc;
		}
		
		/**
		 * The result comes from the first select item whose target name matches, ignoring case. A
		 * plain selection can be ordered, and an aliased one has the node renamed to the
		 * underlying property, so ORDER BY Name on Title AS Name becomes Title. Aggregate and
		 * builtin matches cannot be ordered, CUSTOM ones only when the flag is false, and a
		 * property with no match can.
		 */
		private boolean canBeOrdered( PropertySpec ps, SelectedList selectedList, boolean orderByGroupedProperties ) {
		
			boolean canBeOrdered = true;
			String targetProperty = ps.getPropertyName();
			
			for ( int i=0; i<selectedList.numSelectedItems(); i++ ) {
				SelectedItem si = selectedList.getSelectedItem(i);
				if ( targetProperty.equalsIgnoreCase(si.getTargetName())) {
					
					if ( si.getType() == SelectedItem.SELECT ) {
						if ( !si.getOrderName().equals(si.getTargetName()) ) {
							// rewrite the orderby property
							ps.setPropertyName( si.getOrderName() );
						}
						canBeOrdered = true;
					} else {
						canBeOrdered = false;
						if ( !orderByGroupedProperties ) {
							if ( si.getType() == SelectedItem.CUSTOM ) {
								canBeOrdered = true;
							}
						}
					}
					break;
				}
			}
		return canBeOrdered;
		}
		
		public int numGroupingEntries() {
			return groupings.size();
		}
		
		public String getGroupingEntry( int index ) {
			return groupings.get(index);
		}
		
		public DaphneQuery getModifiedQuery() {
			return modifiedQuery;
		}

		public int getMaximumExaminedRowCount() {
			return maximumExaminedRowCount;
		}
		
		public boolean exhaustResults() {
			return exhaustResults;
		}

		public String getHashKey( Properties props ) {
			if ( isTotals ) {
				return "@Totals";
			}
			
			StringBuffer hashKey = new StringBuffer();
			for ( int i=0; i<groupings.size(); i++ ) {
				if ( i > 0 ) {
					hashKey.append(",");
				}
				PropertyImpl prop = (PropertyImpl)props.get(groupings.get(i));
				hashKey.append(prop.getInstanceValue());
			}
			return hashKey.toString();
		}
		
		/**
		 * Each grouping adds an equality test, or IS NULL for a null value, to the background
		 * search test. For example: BackgroundSearch = OBJECT(id) AND Status = 'Open' AND Owner IS
		 * NULL. props must contain every grouping property.
		 */
		public String getWhereClause( Id bsId, Properties props, boolean allowTruncation, ClassInfo sweepTargetCi ) { 
			StringBuffer whereClause = new StringBuffer( "BackgroundSearch = OBJECT(" + bsId + ")" );
			if ( !isTotals ) {
				for ( int i=0; i<groupings.size(); i++ ) {
					whereClause.append(" AND ");
					whereClause.append(groupings.get(i));
					
					PropertyImpl prop = (PropertyImpl)props.get(groupings.get(i));
					if ( prop.getInstanceValue() == null ) {
						whereClause.append(" IS NULL ");
					} else {
						whereClause.append(" = ");
						whereClause.append(getWhereSQL( prop, allowTruncation, sweepTargetCi ));
					}
				}
			}
			return whereClause.toString();
		}
		
		/**
		 * Strings are quoted with embedded quotes doubled. With allowTruncation, a string is first
		 * cut to the result-class property's maximum length, so with a maximum of 10, abcdefghijkl
		 * compares as 'abcdefghij'. Dates get the colon offset form, object references become
		 * OBJECT(id), Booleans become TRUE or FALSE, and anything else uses toString.
		 */
		private String getWhereSQL( PropertyImpl prop, boolean allowTruncation, ClassInfo sweepTargetCi ) {
			Object value = prop.getInstanceValue();
			String strValue = value.toString();
			
			if ( value instanceof String ) {
				String whereValue = (String)value;
				if (allowTruncation) {
					PropertyInfo targetPi = sweepTargetCi.getPropertyInfoNoError( prop.getPropertyName() );
					if ( whereValue.length() > targetPi.getMaximumLength().intValue() ) {
						whereValue = whereValue.substring(0, targetPi.getMaximumLength().intValue());
					}
				}
				// embedded quotes are doubled to keep the literal intact
				strValue = "'" + whereValue.replace( "'", "''" ) + "'";
			} else if ( value instanceof Date ) {
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
				StringBuffer sb = new StringBuffer( sdf.format((Date)value) );
				strValue = sb.insert( sb.length()-2, ':' ).toString();	
			} else if ( ( value instanceof EngineObject ) || ( value instanceof ObjectReferenceBase )) {
				strValue = "OBJECT(" + prop.getIdValue() + ")";
			} else if ( value instanceof Boolean ) {
				 strValue = ( ((Boolean)value).booleanValue() ? boolTrue : boolFalse );
			}
			return strValue;
		}
	}
}
