/*
 * Applies page configuration to a supplier form while data is being bound. Each configuration row
 * sets a tab's visibility, and for enabled tabs it also sets one field's visibility, lock and
 * mandatory flag. After that, every tab, field or attachment panel under the fixed root control
 * that no row names is hidden. The configuration is chosen by form: a preview names it through the
 * configid parameter, and question forms use the record's questionsconfig. An adm_supplierreg form
 * resolves a template id from the linked srm_issuerfi record, then the regsuptplid value, then the
 * newest enabled template whose stored filter matches the current record. Preview mode also copies
 * the configured attachment rows, hides the save, submit, unsubmit and audit buttons, and turns
 * off the unsaved-change check on close.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmSupplierVersionUtil;

/**
 * 供应商自定义页面配置插件 
 */
public final class PbdSupplierPageConfigPlugin extends AbstractBasePlugIn {

	/**
	 * 
	 * log
	 */
	private static final Log log = LogFactory.getLog(PbdSupplierPageConfigPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	
	/**
	 * The page settings are applied here, before data is bound, so the view state is already set
	 * when the form's values are shown.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.setPage();
	}
	
	private void setPage() {
	    String entityId = this.getView().getEntityId();
	    // Starts from an always-true condition so each branch can add its own restriction with
	    // and().
	    QFilter qf = QFilter.of("1=1");
	    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
	    Object preview = customParams.get("preview");
	    
	    if(preview != null){
	    	// A preview must carry configid; a missing value makes toString throw, and non-numeric
	    	// text makes parseLong throw.
	    	long configId = Long.parseLong(customParams.get("configid").toString());
	    	qf.and("id","=",configId);
	    	this.tabAndFieldConfig(qf);
	    	// Only adm_questions previews receive the configured attachment rows; other previewed
	    	// forms get only the tab and field settings.
	    	if("adm_questions".equals(entityId)){
	    		setPreviewQuestionsAttachment(configId);
	    	}
	    	// A preview is display-only, so the buttons that would save the record or change its
	    	// status are hidden.
	    	this.getView().setVisible(false, new String[]{"bar_save","bar_submit","bar_unsubmit",
					"bar_audit"});
	    } else if (("adm_questions").equals(entityId) || "srm_questions".equals(entityId)) {
	    	// Outside preview, question forms use the configuration referenced by their own
	    	// questionsconfig field.
	    	QFilter questionPageConfigFilter = this.getQuestionPageConfigFilter();
	    	qf.and(questionPageConfigFilter);
	    	this.tabAndFieldConfig(qf);
	    }

    	// This check runs after the branches above. An adm_supplierreg preview therefore gets the
    	// preview configuration applied first, then the resolved template's settings on top of it.
    	if("adm_supplierreg".equals(entityId)) {
    		long tplId = getAdmSupRegTplId();
    		// A result of 0 means no template was found, so no settings are applied and nothing is
    		// cached.
    		if(0L != tplId) {
    			QFilter confQf = new QFilter("id","=", tplId);
    			this.tabAndFieldConfig(confQf);
    			getPageCache().put("tplId", String.valueOf(tplId));
    		}
    	}         
	}

	/**
	 * Resolves the registration template in priority order: first the regtpl of the srm_issuerfi
	 * record named by issuerfiid, then an explicit regsuptplid, then the newest matching enabled
	 * template. It returns 0 when none applies. For example, issuerfiid "42" whose regtpl is 0
	 * falls through; if regsuptplid is also null and the supplier-version switch is off, the
	 * result is 0.
	 */
	private long getAdmSupRegTplId(){
		
		long tplId = 0L;
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Object regsuptplid = this.getModel().getValue("regsuptplid");
		String issuerfiid = dataEntity.getString("issuerfiid");
		// 有征集单，就取征集单中的模板
		if (StringUtils.isNotEmpty(issuerfiid)) {
			// issuerfiid is held as text, so a non-numeric value throws NumberFormatException
			// here.
			QFilter qFilter = new QFilter("id", "=", Long.parseLong(issuerfiid));
			DynamicObject rfiInfo = QueryServiceHelper.queryOne("srm_issuerfi", "regtpl", qFilter.toArray());
			// A missing srm_issuerfi record or a zero regtpl counts as having no template, and
			// resolution falls through to the later rules.
			if ((null != rfiInfo) && (0L != rfiInfo.getLong("regtpl"))) {
				tplId = rfiInfo.getLong("regtpl");
				return tplId;
			}
		}
		// 征集单没有模板，就没有征集，就查准入库里是否有最新准入服务供应商版本自动匹配过滤条件的模板
		if (null == regsuptplid) {
			// Automatic matching happens only when SrmSupplierVersionUtil reports the supplier
			// version feature enabled; otherwise 0 is returned.
			boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
			if (!enableSupplieSrmVersion) {
				return tplId;
			}
			// Candidates are adm_supplierreg templates with versionstatus A and enable 1. They are
			// sorted by newest createtime first, so the first one that matches wins.
			QFilter qFilter = new QFilter("versionstatus", "=", "A");
			qFilter.and("enable", "=", "1");
			qFilter.and(new QFilter("type", "=", "adm_supplierreg"));
			//防止有模板没设置filter_tag
			DynamicObjectCollection supplierRegConfigs = QueryServiceHelper.query("pbd_supplierregconfig",
					"number,filter,filter_tag,id", qFilter.toArray(), "createtime desc");

			for (DynamicObject dyn:supplierRegConfigs) {
				// Templates with an empty filter_tag are skipped rather than treated as matching
				// every record.
				if (StringUtils.isNotEmpty(dyn.getString("filter_tag"))) {
					// filter_tag holds the FilterCondition JSON that PbdSupplierRegConfigEdit
					// writes on save; here it is rebuilt into a QFilter against adm_supplierreg.
					FilterCondition filterCondition = SerializationUtils.fromJsonString(dyn.getString("filter_tag"),
							FilterCondition.class);
					MainEntityType entityType = MetadataServiceHelper.getDataEntityType("adm_supplierreg");
					FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
					filterBuilder.buildFilter();
					// A condition that builds to no QFilter cannot be tested, so that template is
					// skipped.
					if (null == filterBuilder.getQFilter()) {
						continue;
					}
					// The match is tested by querying the stored adm_supplierreg row with this id,
					// not against the values currently held in the form.
					long id = this.getModel().getDataEntity().getLong("id");
					//判断当前供应商注册是否满足该条准入模板的过滤条件
					boolean isMatch = isMatchSupplierRegTpl(filterBuilder.getQFilter(),id);
					// 满足第一个条件的最新准入服务供应商版本模板后直接返回
					if (isMatch) {
						tplId = dyn.getLong("id");
						return tplId;						
					}
				}
			}
		} else {
			// regsuptplid有值，直接用它
			if(regsuptplid instanceof DynamicObject) {
				// The value may arrive either as a loaded basedata object or as a raw id; both are
				// reduced to a long id.
				DynamicObject dyn = (DynamicObject)regsuptplid;
				tplId = dyn.getLong("id");
			} else {
				tplId = Long.parseLong(String.valueOf(regsuptplid));
			}
		}
		
		return tplId;
	}
	/**
	 * Adds a condition on the record's id to the template's filter, then asks the database whether
	 * any adm_supplierreg row satisfies both. A null filter returns false without a query.
	 */
	private boolean isMatchSupplierRegTpl(QFilter qFilter, long id) {
		if (null == qFilter) {
			return false;
		}
		qFilter.and(new QFilter("id", "=", id));
		return QueryServiceHelper.exists("adm_supplierreg", qFilter.toArray());
	}
	/**
	 * 为附件预览赋上附件值
	 * @param configId
	 */
	private void setPreviewQuestionsAttachment(long configId) {
		// The full pbd_questionconfig record is loaded because its entryentity rows are needed,
		// and the flat query in tabAndFieldConfig does not select them.
		DynamicObject pbd_questionconfig = BusinessDataServiceHelper.loadSingle(configId,"pbd_questionconfig");
		DynamicObjectCollection attachEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("attachentry");
		// Existing attachment rows are discarded so the preview shows exactly the configuration's
		// rows and nothing else.
		attachEntry.clear();
		DynamicObjectCollection configAttachEntry = pbd_questionconfig.getDynamicObjectCollection("entryentity");
		DynamicObject configAttachEntryRow;
		DynamicObject qualificationtype;
		String attdescribe;
		boolean mustprovide;
		DynamicObjectCollection configQualificationatt;
		DynamicObject newAttachEntryRow;
		Iterator<DynamicObject> iterator = configAttachEntry.iterator();
		// Each configuration row becomes one new attachentry row carrying its qualification type,
		// description, mandatory flag and qualificationatt collection.
		while(iterator.hasNext()){
              configAttachEntryRow = iterator.next();
              qualificationtype = configAttachEntryRow.getDynamicObject("qualificationtype");
              attdescribe = configAttachEntryRow.getString("attdescribe");
              mustprovide = configAttachEntryRow.getBoolean("mustprovide");
              configQualificationatt = configAttachEntryRow.getDynamicObjectCollection("qualificationatt");
              newAttachEntryRow =  attachEntry.addNew();
              newAttachEntryRow.set("qualificationtype", qualificationtype);
              newAttachEntryRow.set("attdescribe", attdescribe);
              newAttachEntryRow.set("mustprovide", mustprovide);
              newAttachEntryRow.set("qualificationatt", configQualificationatt);
		}
		// The rows were changed on the data entity rather than through model setters, so the entry
		// grid is refreshed explicitly.
		this.getView().updateView("attachentry");
	}

	private QFilter getRegPageConfigFilter() {
		QFilter qf = QFilter.of("1=1");
		qf.and("type","=",("adm_supplierreg"));
		return qf;
	}
	
	/**
	 * Builds a filter that selects the configuration whose id is read from the record's
	 * questionsconfig reference.
	 */
	private QFilter getQuestionPageConfigFilter() {
		QFilter qf = QFilter.of("1=1");
		long questionsconfigId = this.getModel().getDataEntity().getLong("questionsconfig.id");
		qf.and("id","=",questionsconfigId);
		return qf;
	}
	
	private void tabAndFieldConfig(QFilter qf){
		// Because nested entry fields are selected, each returned row pairs one tab entry with one
		// of its field entries. A tab can therefore appear on several rows.
		DynamicObjectCollection pbd_supplierpageconfig = QueryServiceHelper.query("pbd_questionconfig", "number,name,type,tabentry.tabid,"
				+ "tabentry.tabno,tabentry.tabenable,tabentry.fieldentry.fieldid,tabentry.fieldentry.fieldno,"
				+ "tabentry.fieldentry.visible,tabentry.fieldentry.lock,tabentry.fieldentry.mustinput",new QFilter[] {qf});

		Set<String> tabNoSet = new HashSet<String>(16);
		Set<String> fieldNoSet = new HashSet<String>(16);
		
		// When no configuration matches, the form is left untouched, including the controls that
		// would otherwise be hidden.
		if(pbd_supplierpageconfig == null || pbd_supplierpageconfig.isEmpty()) {return;}
		
		Iterator<DynamicObject> configList = pbd_supplierpageconfig.iterator();
		while(configList.hasNext()){
			DynamicObject config = configList.next();
			String tabNo = config.getString("tabentry.tabno");
			tabNoSet.add(tabNo);
			boolean tabEnable = config.getBoolean("tabentry.tabenable");
			// A tab listed on several rows is set again on each of them, using that row's
			// tabenable value.
			this.getView().setVisible(tabEnable, new String[] {tabNo});
			
			// Fields of a disabled tab are not added to fieldNoSet, so setTempAddTabAndField hides
			// them as well.
			if(tabEnable) {
				String fieldNo = config.getString("tabentry.fieldentry.fieldno");
				fieldNoSet.add(fieldNo);
				boolean fieldVisible = config.getBoolean("tabentry.fieldentry.visible");
				boolean fieldLock = config.getBoolean("tabentry.fieldentry.lock");
				boolean fieldMustinput = config.getBoolean("tabentry.fieldentry.mustinput");
				if(fieldNo == null) 
					continue;
				// A field key with no matching control can make setVisible throw. That failure is
				// only logged, and the lock and mandatory settings are still applied.
				try {
					this.getView().setVisible(fieldVisible, new String[] {fieldNo});
				}catch(Exception e) {
					log.info("可见性设置失败" + e.getMessage(),e);
				}
				// lock is inverted because setEnable takes true to mean editable.
				this.getView().setEnable(!fieldLock, new String[] {fieldNo});
				DynamicProperty property = this.getModel().getDataEntity(true).getDynamicObjectType().getProperty(fieldNo);
				Control fieldControl = this.getControl(fieldNo);
				// The mandatory flag is set only when a control exists and neither the property is
				// an AttachmentProp nor the control an AttachmentPanel; the control is then
				// treated as a FieldEdit.
				if(fieldControl != null && !(property instanceof AttachmentProp) && !(fieldControl instanceof AttachmentPanel)){
					((FieldEdit)fieldControl).setMustInput(fieldMustinput);
				}
			}
		}
		// This must run after the loop, because the two sets must list every tab and field the
		// configuration keeps visible.
		this.setTempAddTabAndField(tabNoSet,fieldNoSet);
	}
	
	/**
	 * Reads the form's runtime metadata and hides every tab page, field and attachment panel
	 * beneath the fixed root control whose key is in neither set. For example, a field f under
	 * that root that no configuration row names is hidden even though its tab is enabled.
	 */
	private void setTempAddTabAndField(Set<String> tabNoSet,Set<String> fieldNoSet) {
		String entityId = this.getView().getEntityId();
		String id = MetadataDao.getIdByNumber(entityId,MetaCategory.Form);
		FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
		List<ControlAp<?>> items = formMeta.getItems();
		List<String> tempTabAndFieldList = new ArrayList<String>(10);
		for(ControlAp<?> item : items) {
			String key = item.getKey();
			// Only items that isTabAndField accepts and validFieldAndTab traces up to the fixed
			// root are candidates for hiding.
			if(this.isTabAndField(item) && this.validFieldAndTab(formMeta, item)
			        && (!tabNoSet.contains(key)) && (!fieldNoSet.contains(key)))
				tempTabAndFieldList.add(key);
				
		}
		// All collected keys are hidden in one call; an empty list hides nothing.
		this.getView().setVisible(false, tempTabAndFieldList.toArray(new String[tempTabAndFieldList.size()]));
	}
	
	/**
	 * 保证字段和tab位于最上级节点之下
	 * @param formMeta
	 * @param item
	 * @return
	 */
	private boolean validFieldAndTab(FormMetadata formMeta,ControlAp<?> item) {
		// Reaching a missing parent means the walk passed the top of the tree without meeting the
		// fixed root id.
		if(item == null)
			return false;
		if("GBC6FeYKrb".equals(item.getId()) )
			return true;
		// Recurses once per ancestor level, following parent ids until it either meets the fixed
		// root or runs out of parents.
		return this.validFieldAndTab(formMeta,formMeta.getItem(item.getParentId()));
	}
	
    /**
     * Returns true only for tab pages, field controls and attachment panels, so other containers
     * are never hidden by setTempAddTabAndField.
     */
    private boolean isTabAndField(ControlAp<?> item) {
        if(!(item instanceof TabPageAp) && !(item instanceof  FieldAp) &&
        		!(item instanceof AttachmentPanelAp))
        	return false;
        return true;
    }



	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
	    Object preview = customParams.get("preview");
	    // In preview the plugin itself filled in the form's data, so the unsaved-changes check is
	    // switched off when closing.
	    if(preview != null)
	    	e.setCheckDataChange(false);
	}
	

}
