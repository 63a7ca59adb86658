/*
 * Holds the settings of a Kerberos service authentication provider as a WebLogic descriptor bean,
 * where each setting has a numeric property index, a property name and an XML element name.
 * Setters store values, and the setters for the updatable settings also pass the index with the
 * old and new value to _postSet, which feeds the framework's set-tracking read by the isXxxSet
 * methods. _initializeProperty supplies defaults at construction and when a property is unset. The
 * nested Helper uses the same indices to name properties, diff two beans, apply accepted updates
 * to the live bean and copy set values, while SchemaHelper and SchemaHelper2 turn XML element
 * names back into indices.
 */
package com.fentanix.engine.authentication.kerberos.provider_wl;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.InvalidAttributeValueException;

import weblogic.application.descriptor.AbstractSchemaHelper;
import weblogic.application.descriptor.AbstractSchemaHelper2;
import weblogic.application.descriptor.Munger;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.management.commo.RequiredModelMBeanWrapper;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticatorMBeanImpl;
import weblogic.utils.collections.CombinedIterator;

/**
 * Indices 0, 1 and 7 are not named in this class's property-name, property-index and element-name
 * lookups, so those lookups fall through to the superclass for them.
 */
public class EngineKerberosServiceAuthenticatorMBeanImpl extends AuthenticatorMBeanImpl implements EngineKerberosServiceAuthenticatorMBean, Serializable {

  /**
   * Built in both constructors around a model MBean wrapper of this bean; the Realm getter reads
   * from it.
   */
  private EngineKerberosServiceAuthenticatorImpl _customizer;

  /**
   * Starting values come from _initializeProperty rather than field initializers. Each field is
   * paired with the index used for it in _isSet, _postSet, the helpers and the element-name
   * switches.
   */
  private boolean _Debug;
  private String _Description;
  private String _KeytabPath;
  private String _Name;
  private String _ProviderClassName;
  private RealmMBean _Realm;
  private String _ServiceAccountName;
  private boolean _StoreGssContext;
  private String _TgtLoginConfigName;
  private boolean _UseShortNameAsPrincipal;
  private String _Version;

  /**
   * Initializes the root bean with its descriptor, creates the customizer, then assigns every
   * default through _initializeProperty(-1).
   */
  public EngineKerberosServiceAuthenticatorMBeanImpl() {
    _initializeRootBean(getDescriptor());
    try {
      _customizer = new EngineKerberosServiceAuthenticatorImpl(new RequiredModelMBeanWrapper(this));
    } catch (Exception e) {
      // Unchecked exceptions from the customizer constructor pass through unchanged. Checked ones
      // are wrapped in UndeclaredThrowableException, so the constructor declares no checked
      // exceptions.
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      else throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  /**
   * Variant for a bean nested under a parent: the superclass records the parent and the property
   * index first, then the same steps as the no-argument constructor run.
   */
  public EngineKerberosServiceAuthenticatorMBeanImpl(DescriptorBean parent, int propIndex) {
    super(parent, propIndex);
    _initializeRootBean(getDescriptor());
    try {
      _customizer = new EngineKerberosServiceAuthenticatorImpl(new RequiredModelMBeanWrapper(this));
    } catch (Exception e) {
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      else throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public String getProviderClassName() { return _ProviderClassName; }
  /**
   * Reads the framework's set flag for index 2, not whether the field is non-null.
   */
  public boolean isProviderClassNameSet() { return _isSet(2); }
  public void setProviderClassName(String value) throws InvalidAttributeValueException {
    String oldVal = _ProviderClassName;
    _ProviderClassName = value;
  }

  public String getDescription() { return _Description; }
  public boolean isDescriptionSet() { return _isSet(3); }
  public void setDescription(String value) throws InvalidAttributeValueException {
    String oldVal = _Description;
    _Description = value;
  }

  public String getVersion() { return _Version; }
  public boolean isVersionSet() { return _isSet(4); }
  public void setVersion(String value) throws InvalidAttributeValueException {
    String oldVal = _Version;
    _Version = value;
  }

  /**
   * Realm is read from the customizer, not from the _Realm field that setRealm and
   * _initializeProperty assign.
   */
  public RealmMBean getRealm() { return _customizer.getRealm(); }
  public boolean isDebug() { return _Debug; }
  public boolean isDebugSet() { return _isSet(8); }
  public boolean isRealmSet() { return _isSet(5); }
  public void setRealm(RealmMBean value) throws InvalidAttributeValueException {
    RealmMBean oldVal = _Realm;
    _Realm = value;
  }

  public String getName() { return _Name; }
  public boolean isNameSet() { return _isSet(6); }
  /**
   * Index 8 is handed to _postSet with the old and new value, so isDebugSet reads the same index
   * afterwards.
   */
  public void setDebug(boolean value) throws InvalidAttributeValueException {
    boolean oldVal = _Debug;
    _Debug = value;
    _postSet(8, oldVal, value);
  }

  public boolean isUseShortNameAsPrincipal() { return _UseShortNameAsPrincipal; }
  public boolean isUseShortNameAsPrincipalSet() { return _isSet(9); }
  public void setName(String value) throws InvalidAttributeValueException {
    // Surrounding whitespace is removed before storing, and null stays null: "  krb  " is stored
    // as "krb", and that trimmed value is what _postSet receives.
    value = value == null ? null : value.trim();
    String oldVal = _Name;
    _Name = value;
    _postSet(6, oldVal, value);
  }

  /**
   * Same pattern as setDebug, tracked under index 9.
   */
  public void setUseShortNameAsPrincipal(boolean value) throws InvalidAttributeValueException {
    boolean oldVal = _UseShortNameAsPrincipal;
    _UseShortNameAsPrincipal = value;
    _postSet(9, oldVal, value);
  }

  public boolean isStoreGssContext() { return _StoreGssContext; }
  public boolean isStoreGssContextSet() { return _isSet(10); }
  /**
   * Tracked under index 10; the old value is captured before assignment so _postSet can see both.
   */
  public void setStoreGssContext(boolean value) throws InvalidAttributeValueException {
    boolean oldVal = _StoreGssContext;
    _StoreGssContext = value;
    _postSet(10, oldVal, value);
  }

  public String getServiceAccountName() { return _ServiceAccountName; }
  public boolean isServiceAccountNameSet() { return _isSet(11); }
  /**
   * Tracked under index 11; an empty string is the default that _initializeProperty restores.
   */
  public void setServiceAccountName(String value) throws InvalidAttributeValueException {
    String oldVal = _ServiceAccountName;
    _ServiceAccountName = value;
    _postSet(11, oldVal, value);
  }

  public String getKeytabPath() { return _KeytabPath; }
  public boolean isKeytabPathSet() { return _isSet(12); }
  /**
   * Tracked under index 12; its default is also an empty string.
   */
  public void setKeytabPath(String value) throws InvalidAttributeValueException {
    String oldVal = _KeytabPath;
    _KeytabPath = value;
    _postSet(12, oldVal, value);
  }

  public String getTgtLoginConfigName() { return _TgtLoginConfigName; }
  public boolean isTgtLoginConfigNameSet() { return _isSet(13); }
  /**
   * Tracked under index 13, with an empty-string default.
   */
  public void setTgtLoginConfigName(String value) throws InvalidAttributeValueException {
    String oldVal = _TgtLoginConfigName;
    _TgtLoginConfigName = value;
    _postSet(13, oldVal, value);
  }

  public Object _getKey() { return super._getKey(); }

  public void _validate() throws IllegalArgumentException { super._validate(); }

  /**
   * For indices _initializeProperty knows, the default is restored and only the set flag is
   * cleared here. For example, _unSet(12) puts KeytabPath back to "" and marks 12 unset. For an
   * index it does not handle, such as 7, it returns false and the superclass handles the unset.
   */
  protected void _unSet(int idx) {
    if (!_initializeProperty(idx))
      super._unSet(idx);
    else
      _markSet(idx, false);
  }

  /**
   * Each call gives the framework a Helper bound to this bean, which its diff, update and copy
   * logic read from.
   */
  protected AbstractDescriptorBeanHelper _createHelper() { return new Helper(this); }

  public boolean _isAnythingSet() { return super._isAnythingSet(); }

  // Resets one property (idx > -1) to its default, or all of them when idx is -1.
  private boolean _initializeProperty(int idx)
  {
    // With -1, idx becomes 3, the first case label, so the cases fall through from the top and all
    // eleven fields get their defaults. With a single index, only the matching case assigns and
    // then returns true.
    boolean initOne = idx > -1; if (!initOne) idx = 3;
    try {
      // The order of the cases only matters for the full reset. A new property needs its own case
      // with the same if (initOne) return true, or a single reset of the case above it would also
      // reset it.
      switch (idx) { case 3:
        _Description = "FileNet Engine Kerberos Service Authentication Provider for 9.x";
        if (initOne) return true;
      case 12:
        _KeytabPath = "";
        if (initOne) return true;
      case 6:
        _Name = "EngineKerberosServiceAuthenticator";
        if (initOne) return true;
      case 2:
        _ProviderClassName = "com.fentanix.engine.authentication.kerberos.provider_wl.EngineKerberosServiceAuthenticationProviderImpl";
        if (initOne) return true;
      case 5:
        _Realm = null;
        if (initOne) return true;
      case 11:
        _ServiceAccountName = "";
        if (initOne) return true;
      case 13:
        _TgtLoginConfigName = "";
        if (initOne) return true;
      case 4:
        _Version = "1.0";
        if (initOne) return true;
      case 8:
        _Debug = false;
        if (initOne) return true;
      case 10:
        _StoreGssContext = false;
        if (initOne) return true;
      case 9:
        _UseShortNameAsPrincipal = false;
        if (initOne) return true;
        // Reached only on a full reset, after the last default has been assigned.
        break; }

      // Returns true after a full reset and false for an unmatched single index, which tells
      // _unSet to defer to the superclass.
      return !initOne; } catch (RuntimeException e) {
      throw e; } catch (Exception e) {
      // The try block only assigns fields, so a checked exception is not expected; one would
      // surface as an AssertionError carrying the cause.
      throw ((Error)new AssertionError("Impossible Exception").initCause(e));
    }
  }

  protected static class Helper extends AuthenticatorMBeanImpl.Helper
  {
    /**
     * The live bean that computeDiff and finishCopy read their values from.
     */
    private EngineKerberosServiceAuthenticatorMBeanImpl bean;

    protected Helper(EngineKerberosServiceAuthenticatorMBeanImpl bean)
    {
      super(bean);
      this.bean = bean;
    }

    /**
     * Maps an index to the name used in update events and diffs. It must agree with
     * getPropertyIndex, because applyPropertyUpdate dispatches on these names.
     */
    public String getPropertyName(int propIndex)
    {
      switch (propIndex)
      {
      case 2:
        return "ProviderClassName";
      case 3:
        return "Description";
      case 4:
        return "Version";
      case 5:
        return "Realm";
      case 6:
        return "Name";
      case 8:
        return "Debug";
      case 9:
        return "UseShortNameAsPrincipal";
      case 10:
        return "StoreGssContext";
      case 11:
        return "ServiceAccountName";
      case 12:
        return "KeytabPath";
      case 13:
        return "TgtLoginConfigName";
      }

      return super.getPropertyName(propIndex);
    }

    /**
     * Inverse of getPropertyName. A null name throws NullPointerException at the first equals
     * call, and names not listed here are resolved by the superclass.
     */
    public int getPropertyIndex(String propName)
    {
      if (propName.equals("Description"))
        return 3;
      if (propName.equals("KeytabPath"))
        return 12;
      if (propName.equals("Name"))
        return 6;
      if (propName.equals("ProviderClassName"))
        return 2;
      if (propName.equals("Realm"))
        return 5;
      if (propName.equals("ServiceAccountName"))
        return 11;
      if (propName.equals("TgtLoginConfigName"))
        return 13;
      if (propName.equals("Version"))
        return 4;
      if (propName.equals("Debug"))
        return 8;
      if (propName.equals("StoreGssContext"))
        return 10;
      if (propName.equals("UseShortNameAsPrincipal"))
        return 9;
      return super.getPropertyIndex(propName);
    }

    /**
     * This bean declares no child beans, so the combined iterator is built from an empty list and
     * yields no elements.
     */
    public Iterator getChildren() {
      List iterators = new ArrayList();
      return new CombinedIterator(iterators);
    }

    /**
     * The superclass properties are compared first, then only the seven updatable settings of this
     * class, with the same false flag on each. Description, ProviderClassName, Realm and Version
     * are not compared here.
     */
    protected void computeDiff(AbstractDescriptorBean other) {
      try {
        super.computeDiff(other);
        // A bean of another class fails this cast. Because the catch below takes any Exception,
        // that ClassCastException is rethrown as an AssertionError.
        EngineKerberosServiceAuthenticatorMBeanImpl otherTyped = (EngineKerberosServiceAuthenticatorMBeanImpl)other;
        computeDiff("KeytabPath", bean.getKeytabPath(), otherTyped.getKeytabPath(), false);

        computeDiff("Name", bean.getName(), otherTyped.getName(), false);

        computeDiff("ServiceAccountName", bean.getServiceAccountName(), otherTyped.getServiceAccountName(), false);

        computeDiff("TgtLoginConfigName", bean.getTgtLoginConfigName(), otherTyped.getTgtLoginConfigName(), false);

        computeDiff("Debug", bean.isDebug(), otherTyped.isDebug(), false);

        computeDiff("StoreGssContext", bean.isStoreGssContext(), otherTyped.isStoreGssContext(), false);

        computeDiff("UseShortNameAsPrincipal", bean.isUseShortNameAsPrincipal(), otherTyped.isUseShortNameAsPrincipal(), false);
      }
      catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }

    // Description, ProviderClassName, Realm and Version are not updatable and are ignored.
    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
      try {
        // The event carries the live source bean and the proposed bean, and values are copied from
        // the proposed one into the live one.
        EngineKerberosServiceAuthenticatorMBeanImpl original = (EngineKerberosServiceAuthenticatorMBeanImpl)event.getSourceBean();
        EngineKerberosServiceAuthenticatorMBeanImpl proposed = (EngineKerberosServiceAuthenticatorMBeanImpl)event.getProposedBean();
        String prop = update.getPropertyName();
        update.getUpdateType();
        // Derived updates are skipped, leaving the live bean unchanged.
        if (update.isDerivedUpdate())
        {
          return;
        }
        // A Description update matches none of the branches, so nothing is applied and the
        // superclass is not called.
        if (!prop.equals("Description")) {
          if (prop.equals("KeytabPath")) {
            // The proposed value is copied first, then _conditionalUnset gets the update's unset
            // flag and index 12, so the set state follows the kind of update. The branches below
            // follow the same pattern with their own indices.
            original.setKeytabPath(proposed.getKeytabPath());
            original._conditionalUnset(update.isUnsetUpdate(), 12);
          } else if (prop.equals("Name")) {
            original.setName(proposed.getName());
            original._conditionalUnset(update.isUnsetUpdate(), 6);
          } else if ((!prop.equals("ProviderClassName")) && (!prop.equals("Realm"))) {
            if (prop.equals("ServiceAccountName")) {
              original.setServiceAccountName(proposed.getServiceAccountName());
              original._conditionalUnset(update.isUnsetUpdate(), 11);
            } else if (prop.equals("TgtLoginConfigName")) {
              original.setTgtLoginConfigName(proposed.getTgtLoginConfigName());
              original._conditionalUnset(update.isUnsetUpdate(), 13);
            } else if (!prop.equals("Version")) {
              if (prop.equals("Debug")) {
                original.setDebug(proposed.isDebug());
                original._conditionalUnset(update.isUnsetUpdate(), 8);
              } else if (prop.equals("StoreGssContext")) {
                original.setStoreGssContext(proposed.isStoreGssContext());
                original._conditionalUnset(update.isUnsetUpdate(), 10);
              } else if (prop.equals("UseShortNameAsPrincipal")) {
                original.setUseShortNameAsPrincipal(proposed.isUseShortNameAsPrincipal());
                original._conditionalUnset(update.isUnsetUpdate(), 9);
              } else
                super.applyPropertyUpdate(event, update);
            }
          }
        }
      }
      catch (RuntimeException e) {
        throw e; } catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }

    /**
     * The superclass finishes its part of the copy first. Then each of the seven updatable
     * settings is copied only when its set flag is true, so unset ones keep whatever value the
     * copy already holds and stay unset.
     */
    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean initialCopy, boolean includeObsolete)
    {
      try {
        EngineKerberosServiceAuthenticatorMBeanImpl copy = (EngineKerberosServiceAuthenticatorMBeanImpl)initialCopy;
        super.finishCopy(copy, includeObsolete);
        if (bean.isKeytabPathSet())
          copy.setKeytabPath(bean.getKeytabPath());
        if (bean.isNameSet())
          copy.setName(bean.getName());
        if (bean.isServiceAccountNameSet())
          copy.setServiceAccountName(bean.getServiceAccountName());
        if (bean.isTgtLoginConfigNameSet())
          copy.setTgtLoginConfigName(bean.getTgtLoginConfigName());
        if (bean.isDebugSet())
          copy.setDebug(bean.isDebug());
        if (bean.isStoreGssContextSet())
          copy.setStoreGssContext(bean.isStoreGssContext());
        if (bean.isUseShortNameAsPrincipalSet())
          copy.setUseShortNameAsPrincipal(bean.isUseShortNameAsPrincipal());
        return copy; } catch (RuntimeException e) {
        throw e; } catch (Exception e) {
        throw ((Error)new AssertionError("Impossible Exception").initCause(e));
      }
    }
  }

  /**
   * A new SchemaHelper is created on each call, unlike _getSchemaHelper2, which returns one shared
   * static instance.
   */
  public Munger.SchemaHelper _getSchemaHelper()
  {
    return new SchemaHelper();
  }

  /**
   * Gives the XML element name for an index; for example, index 12 gives "keytab-path".
   * SchemaHelper2.getElementName repeats this table, so both need the same entries.
   */
  public String _getElementName(int propIndex)
  {
    switch (propIndex)
    {
    case 2:
      return "provider-class-name";
    case 3:
      return "description";
    case 4:
      return "version";
    case 5:
      return "realm";
    case 6:
      return "name";
    case 8:
      return "debug";
    case 9:
      return "use-short-name-as-principal";
    case 10:
      return "store-gss-context";
    case 11:
      return "service-account-name";
    case 12:
      return "keytab-path";
    case 13:
      return "tgt-login-config-name";
    }

    return super._getElementName(propIndex);
  }

  public static class SchemaHelper extends AbstractSchemaHelper
    implements Munger.SchemaHelper
  {
    public int getPropertyIndex(String s)
    {
      // Switches on length first, so only names of a matching length are compared. For example,
      // "keytab-path" has length 11, fails the "description" check and returns 12. Any string with
      // no match, such as one of length 6, falls to the superclass.
      switch (s.length())
      {
      case 4:
        if (s.equals("name"))
          return 6;
        break;
      case 5:
        if (s.equals("realm"))
          return 5;
        if (s.equals("debug"))
          return 8;
        break;
      case 7:
        if (s.equals("version")) {
          return 4;
        }break;
      case 11:
        if (s.equals("description"))
          return 3;
        if (s.equals("keytab-path"))
          return 12;
        break;
      case 17:
        if (s.equals("store-gss-context"))
          return 10;
        break;
      case 19:
        if (s.equals("provider-class-name")) {
          return 2;
        }break;
      case 20:
        if (s.equals("service-account-name"))
          return 11;
        break;
      case 21:
        if (s.equals("tgt-login-config-name"))
          return 13;
        break;
      case 27:
        if (s.equals("use-short-name-as-principal")) {
          return 9;
        }break;
      }

      return super.getPropertyIndex(s);
    }

    /**
     * Every index from 0 to 13, including the three this class does not name, is reported as a
     * single value, not a list. Higher indices go to the superclass.
     */
    public boolean isArray(int propIndex)
    {
      switch (propIndex)
      {
      case 0:
        return false;
      case 1:
        return false;
      case 2:
        return false;
      case 3:
        return false;
      case 4:
        return false;
      case 5:
        return false;
      case 6:
        return false;
      case 7:
        return false;
      case 8:
        return false;
      case 9:
        return false;
      case 10:
        return false;
      case 11:
        return false;
      case 12:
        return false;
      case 13:
        return false;
      }

      return super.isArray(propIndex);
    }

    /**
     * The switch has no cases, so the answer for every index comes from the superclass.
     */
    public boolean isBean(int propIndex) {
      switch (propIndex)
      {
      }

      return super.isBean(propIndex);
    }

    /**
     * With no cases here, child schema helpers are also looked up in the superclass.
     */
    public Munger.SchemaHelper getSchemaHelper(int propIndex)
    {
      switch (propIndex)
      {
      }

      return super.getSchemaHelper(propIndex);
    }
  }

  /**
   * One static instance is shared by every bean of this class.
   */
  private static SchemaHelper2 _schemaHelper = new SchemaHelper2();

  public weblogic.application.descriptor.SchemaHelper _getSchemaHelper2() {
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends AbstractSchemaHelper2
    implements weblogic.application.descriptor.SchemaHelper
  {
    /**
     * Same length-then-equals mapping as SchemaHelper.getPropertyIndex. A new property must be
     * added to both, and to the property-name and element-name switches.
     */
    public int getPropertyIndex(String s)
    {
      switch (s.length())
      {
      case 4:
        if (s.equals("name"))
          return 6;
        break;
      case 5:
        if (s.equals("realm"))
          return 5;
        if (s.equals("debug"))
          return 8;
        break;
      case 7:
        if (s.equals("version")) {
          return 4;
        }break;
      case 11:
        if (s.equals("description"))
          return 3;
        if (s.equals("keytab-path"))
          return 12;
        break;
      case 17:
        if (s.equals("store-gss-context"))
          return 10;
        break;
      case 19:
        if (s.equals("provider-class-name")) {
          return 2;
        }break;
      case 20:
        if (s.equals("service-account-name"))
          return 11;
        break;
      case 21:
        if (s.equals("tgt-login-config-name"))
          return 13;
        break;
      case 27:
        if (s.equals("use-short-name-as-principal")) {
          return 9;
        }break;
      }

      return super.getPropertyIndex(s);
    }

    public weblogic.application.descriptor.SchemaHelper getSchemaHelper(int propIndex)
    {
      switch (propIndex)
      {
      }

      return super.getSchemaHelper(propIndex);
    }

    /**
     * The XML root element name used for this bean's descriptor.
     */
    public String getRootElementName() {
      return "engine-kerberos-service-authenticatorm";
    }

    /**
     * Same index-to-element mapping as _getElementName, kept as a separate table in this helper.
     */
    public String getElementName(int propIndex)
    {
      switch (propIndex)
      {
      case 2:
        return "provider-class-name";
      case 3:
        return "description";
      case 4:
        return "version";
      case 5:
        return "realm";
      case 6:
        return "name";
      case 8:
        return "debug";
      case 9:
        return "use-short-name-as-principal";
      case 10:
        return "store-gss-context";
      case 11:
        return "service-account-name";
      case 12:
        return "keytab-path";
      case 13:
        return "tgt-login-config-name";
      }

      return super.getElementName(propIndex);
    }

    public boolean isBean(int propIndex) {
      switch (propIndex)
      {
      }

      return super.isBean(propIndex);
    }
  }

  /**
   * Returns, as a fully qualified string, the management interface named in this class's
   * implements clause.
   */
  public String wls_getInterfaceClassName()
  {
    return "com.fentanix.engine.authentication.kerberos.provider_wl.EngineKerberosServiceAuthenticatorMBean";
  }
}
