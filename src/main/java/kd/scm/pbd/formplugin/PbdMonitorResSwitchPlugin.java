/*
 * Lets the user switch monitor results by choosing a scheme, a dimension and a dimension value.
 * The state is a PbdMonitorResSwitchInfo kept as JSON in the page cache and seeded from the
 * "monitorResSwitchInfo" custom parameter. Every handler reads it, changes the current ids and
 * writes it back. The F7 filters limit schemes to the keys of the scheme-to-dimension-to-result
 * map and dimensions to the keys under the current scheme. The dimension-value combo is filled
 * from the entry rows of the result those two ids point to. "ok" returns the final state as JSON
 * to the parent.
 */
package kd.scm.pbd.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSwitchInfo;

public class PbdMonitorResSwitchPlugin extends AbstractFormPlugin {
  private static final String CACHE_MONITOR_RES_SWITCH_INFO = "cacheMonitorResSwitchInfo";

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    PbdMonitorResSwitchInfo monitorResSwitchInfo = this.getMonitorResSwitchInfo();
    this.renderView(monitorResSwitchInfo);
  }

  /**
   * The combo items are replaced before dimvalue is set, so the id being selected is one of the
   * listed options.
   */
  private void renderView(PbdMonitorResSwitchInfo monitorResSwitchInfo) {
    this.getModel().setValue("scheme", monitorResSwitchInfo.getCurrentMonitorSchemeId());
    this.getModel().setValue("dim", monitorResSwitchInfo.getCurrentDimId());
    this.updateCombo(monitorResSwitchInfo);
    // 处理下拉框数据
    this.getModel().setValue("dimvalue", monitorResSwitchInfo.getCurrentDimValueId());
  }

  /**
   * Checks the page cache first, then the custom parameter, whose JSON is cached on first read,
   * and otherwise returns an empty info. Each call parses a new object, so a change is lost unless
   * the caller writes it back to the cache.
   */
  private PbdMonitorResSwitchInfo getMonitorResSwitchInfo() {
    String cacheMonitorResSwitchInfo =
        this.getView().getPageCache().get(CACHE_MONITOR_RES_SWITCH_INFO);
    if (StringUtils.isNotBlank(cacheMonitorResSwitchInfo)) {
      return JSON.parseObject(cacheMonitorResSwitchInfo, PbdMonitorResSwitchInfo.class);
    }
    String monitorResSwitchInfoJson =
        (String) this.getView().getFormShowParameter().getCustomParam("monitorResSwitchInfo");
    if (StringUtils.isNotBlank(monitorResSwitchInfoJson)) {
      this.getView().getPageCache().put(CACHE_MONITOR_RES_SWITCH_INFO,
          monitorResSwitchInfoJson);
      return JSON.parseObject(monitorResSwitchInfoJson, PbdMonitorResSwitchInfo.class);
    }
    return new PbdMonitorResSwitchInfo();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit schemeEdit = (BasedataEdit) this.getControl("scheme");
    if (schemeEdit != null) {
      // The filter reads the switch info only when the F7 opens, so it always reflects the cached
      // state at that moment.
      schemeEdit.addBeforeF7SelectListener(
          args -> args.getCustomQFilters().add(new QFilter("id", "in",
              this.getMonitorResSwitchInfo().getSchemeId2DimId2ResultIdMap().keySet())));
    }
    BasedataEdit dimEdit = (BasedataEdit) this.getControl("dim");
    if (dimEdit != null) {
      // Dimensions are limited to the keys under the scheme last written to the cache.
      dimEdit.addBeforeF7SelectListener(args -> {
        args.getCustomQFilters()
            .add(new QFilter("id", "in", this.getDimId2ResultIdMap().keySet()));
      });
    }
  }

  /**
   * Returns an empty map when the current scheme has no entry, which leaves the dimension F7 with
   * an empty "in" list.
   */
  private Map<Long, Long> getDimId2ResultIdMap() {
    PbdMonitorResSwitchInfo monitorResSwitchInfo = this.getMonitorResSwitchInfo();
    Map<Long, Long> res = monitorResSwitchInfo.getSchemeId2DimId2ResultIdMap()
        .get(monitorResSwitchInfo.getCurrentMonitorSchemeId());
    if (res == null) {
      res = new HashMap<>();
    }
    return res;
  }

  /**
   * Maps the current scheme and dimension to one result id, then reads up to 1000 entry rows of
   * that result. For example, with scheme 1 mapped to {10→500} and dimension 10 current, the rows
   * of result 500 are read. The LinkedHashMap keeps query order so the first key can serve as the
   * default value. A repeated value id keeps its first position but takes the last name.
   */
  private Map<String, String> getDimValueId2NameMap(
      PbdMonitorResSwitchInfo monitorResSwitchInfo) {
    Map<String, String> res = new LinkedHashMap<>();
    if (monitorResSwitchInfo.getCurrentDimId() != null) {
      Map<Long, Long> dimId2ResultIdMap = monitorResSwitchInfo.getSchemeId2DimId2ResultIdMap()
          .get(monitorResSwitchInfo.getCurrentMonitorSchemeId());
      if (dimId2ResultIdMap != null) {
        Long resultId = dimId2ResultIdMap.get(monitorResSwitchInfo.getCurrentDimId());
        if (resultId != null) {
          QFilter filter = new QFilter("id", "=", resultId);
          // The try-with-resources closes the DataSet even if reading a row fails.
          try (
              DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                  "pbd_monitor_result", "entryentity.dimvalueid, entryentity.dimvalue",
                  filter.toArray(), null, 1000)) {
            for(Row row : dataSet){
              res.put(row.getString("entryentity.dimvalueid"),
                  row.getString("entryentity.dimvalue"));
            }
          }
        }
      }
    }
    return res;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // A cleared scheme or dimension keeps the selection as it was.
    if ("scheme".equals(e.getProperty().getName()) && e.getChangeSet()[0].getNewValue() != null) {
      DynamicObject schemeDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
      PbdMonitorResSwitchInfo monitorResSwitchInfo = this.getMonitorResSwitchInfo();
      // The new scheme's first dimension becomes current (0 when it has none), and that
      // dimension's first value becomes current (null when it has none).
      monitorResSwitchInfo.setCurrentMonitorSchemeId(schemeDyn.getLong("id"));
      Map<Long, Long> dimId2ResultIdMap = monitorResSwitchInfo.getSchemeId2DimId2ResultIdMap()
          .get(monitorResSwitchInfo.getCurrentMonitorSchemeId());
      if (!dimId2ResultIdMap.isEmpty()) {
        monitorResSwitchInfo.setCurrentDimId(new ArrayList<>(dimId2ResultIdMap.keySet()).get(0));
      } else {
        // 0 is not null, so getDimValueId2NameMap still looks up dimension 0. Unless 0 is mapped,
        // no result id is found and the combo stays empty.
        monitorResSwitchInfo.setCurrentDimId(0L);
      }
      Map<String, String> dimValueId2NameMap = this.getDimValueId2NameMap(monitorResSwitchInfo);
      if (!dimValueId2NameMap.isEmpty()) {
        monitorResSwitchInfo
            .setCurrentDimValueId(new ArrayList<>(dimValueId2NameMap.keySet()).get(0));
      } else {
        monitorResSwitchInfo.setCurrentDimValueId(null);
      }
      // Written back before renderView, whose change of dim fires the dim handler, and that reads
      // the new scheme from the cache.
      this.getView().getPageCache().put(CACHE_MONITOR_RES_SWITCH_INFO,
          JSON.toJSONString(monitorResSwitchInfo));
      this.renderView(monitorResSwitchInfo);
      // Only contentpanel is refreshed here, whereas the dim handler refreshes the whole view.
      this.getView().updateView("contentpanel");
    }
    // This handler renders before it writes the cache. The dimvalue change fired inside renderView
    // saves the cached copy that still holds the old dimension, and the write below then replaces
    // it with this handler's state, so the cache ends with the new dimension and value.
    if ("dim".equals(e.getProperty().getName()) && e.getChangeSet()[0].getNewValue() != null) {
      DynamicObject dimDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
      PbdMonitorResSwitchInfo monitorResSwitchInfo = this.getMonitorResSwitchInfo();
      monitorResSwitchInfo.setCurrentDimId(dimDyn.getLong("id"));
      Map<String, String> dimValueId2NameMap = this.getDimValueId2NameMap(monitorResSwitchInfo);
      if (!dimValueId2NameMap.isEmpty()) {
        monitorResSwitchInfo
            .setCurrentDimValueId(new ArrayList<>(dimValueId2NameMap.keySet()).get(0));
      } else {
        monitorResSwitchInfo.setCurrentDimValueId(null);
      }
      this.renderView(monitorResSwitchInfo);
      this.getView().updateView();
      this.getView().getPageCache().put(CACHE_MONITOR_RES_SWITCH_INFO,
          JSON.toJSONString(monitorResSwitchInfo));
    }
    // There is no null check here: clearing the combo stores a null current value, which "ok" then
    // returns to the parent.
    if ("dimvalue".equals(e.getProperty().getName())) {
      Object dimValue = e.getChangeSet()[0].getNewValue();
      PbdMonitorResSwitchInfo monitorResSwitchInfo = this.getMonitorResSwitchInfo();
      monitorResSwitchInfo.setCurrentDimValueId(dimValue);
      this.getView().getPageCache().put(CACHE_MONITOR_RES_SWITCH_INFO,
          JSON.toJSONString(monitorResSwitchInfo));
    }
  }

  private void updateCombo(PbdMonitorResSwitchInfo monitorResSwitchInfo) {
    Map<String, String> dimValueId2NameMap = this.getDimValueId2NameMap(monitorResSwitchInfo);
    ComboEdit comboEdit = (ComboEdit) this.getControl("dimvalue");
    // If a value has a blank name, its id is used as the label; for example, the entry ("D1", "")
    // appears as "D1".
    List<ComboItem> comboItems = new ArrayList<>(dimValueId2NameMap.size());
    for (Map.Entry<String, String> entry : dimValueId2NameMap.entrySet()) {
      ComboItem comboItem =
          new ComboItem(new LocaleString(StringUtils.isBlank(entry.getValue()) ? entry.getKey()
              : entry.getValue()), entry.getKey());
      comboItems.add(comboItem);
    }
    comboEdit.setComboItems(comboItems);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    if ("ok".equals(afterDoOperationEventArgs.getOperateKey())) {
      // The state is read from the cache, so it includes every change the handlers have written
      // back.
      this.getView().returnDataToParent(JSON.toJSONString(this.getMonitorResSwitchInfo()));
      this.getView().close();
    }
  }

}
