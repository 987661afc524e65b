/*
 * Fills a grid of fixed columns col0, col1 and so on from a table description holding headers and
 * row data. The description comes from the cardOption show parameter when present, otherwise from
 * the card option data. fillCard hides unused columns, sets captions, formats each cell as text,
 * stripes odd rows and creates all rows in one batch.
 */
package kd.scm.pbd.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.DateUtil;
import kd.scm.pbd.business.card.model.PbdCardOptionData;

/**
 * 卡片表格插件
 *
 */
public class PbdCardTablePlugin extends PbdCardPlugin {

    // 日志
    private static final Log log = LogFactory.getLog(PbdCardTablePlugin.class);

    // 显示卡片内容
    protected void showCard() {
        Object cardOption = this.getView().getFormShowParameter().getCustomParam("cardOption");
        // A non-empty cardOption parameter takes priority over getCardOptionData; it is cast to a
        // map, so it must be one.
        if (!ObjectUtils.isEmpty(cardOption)) {
            log.info("cardOption:" + SerializationUtils.toJsonString(cardOption));
            Map<String, Object> cardOptionMap = (Map<String, Object>)cardOption; 
            fillCard(cardOptionMap);
        } else {
            PbdCardOptionData cardOptionData = getCardOptionData();
            if (cardOptionData != null) {
                fillCard(cardOptionData.getOption());
            }
        }
    }
    
    /**
     * 填充卡片
     * @param cardOptionMap
     */
    private void fillCard(Map<String, Object> cardOptionMap) {
        
        // Expects option.tablehead to hold datas (rows of cell values) and headers, and both must
        // be present.
        Map<String, Object> resultMap = (Map<String, Object>) cardOptionMap.get("tablehead");
        List<List<Object>> datas = (List<List<Object>>) resultMap.get("datas");
        List<Object> headers = (List<Object>) resultMap.get("headers");
        int size = headers.size();

        //隐藏多出来的列
        DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = coll.getDynamicObjectType();
        DataEntityPropertyCollection properties = entryType.getProperties();
        // The header count is compared with two less than the entry's property count. With 12
        // properties, 5 headers hide col5 to col10 and keep 5; 11 headers keep 11; 15 headers are
        // cut to 12.
        if (size >= properties.size() - 2) {
            size = Math.min(size, properties.size());
        } else {
            hidecol(size, properties.size() - 2);
        }

        // 设置实际的headers
        for (int i = 0; i < size; i++) {
            // Null headers keep the designed caption, and a missing colN control is skipped.
            if (headers.get(i) != null) {
                FieldEdit fieldEditControl = (FieldEdit) this.getControl("col" + i);
                if (null != fieldEditControl) {
                    fieldEditControl.setCaption(new LocaleString(headers.get(i).toString()));
                }
            }
        }
        this.getView().updateView("entryentity");
        // 设置实际datas
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        int rowCount = 0;
        for (List<Object> rowdatas : datas) {
            int index = 0;
            for (Object rowdata : rowdatas) {
                String value = null;
                // Null cells stay empty, and so do zero decimals. Other decimals lose trailing
                // zeros, so 12.500 gives "12.5" and 1E+2 gives "100". Dates show as yyyy-MM-dd;
                // anything else uses toString.
                if (rowdata != null) {
                    if (rowdata instanceof java.math.BigDecimal) {
                        // 为0时不显示，非0时去掉末尾的0
                        if (((BigDecimal) rowdata).compareTo(BigDecimal.ZERO) != 0) {
                            value = ((BigDecimal) rowdata).stripTrailingZeros().toPlainString();
                        }
                    }else if(rowdata instanceof java.util.Date){
                        value = DateUtil.date2str((Date)rowdata,"yyyy-MM-dd");
                    } else {
                        value = rowdata.toString();
                    }
                }
                // Cell values go to col0, col1 and onward by their position in the row, in setter
                // row rowCount.
                vs.set("col" + index, value, rowCount);
                index++;
            }

            //设置行的背景颜色：
            if (rowCount % 2 != 0) {
                //获取前端代理
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                //创建背景色样式创建器
                ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
                //设置要着色的行.
                rowStyleBuilder.setRows(new int[]{rowCount});
                //设置背景色颜色.
                rowStyleBuilder.setBackColor("#f7f9fa");
                //构建样式,用于获取样式Json字符串
                rowStyleBuilder.buildStyle();
                //构建模型,用于获取渲染模型对象
                rowStyleBuilder.build();
                //invoke前端backAction方法.将模型对象发送至前端.
                rowStyleBuilder.invokeControlMethod(proxy, "entryentity");
            }

            // rowCount starts at 0, so rows 1, 3, 5 and so on (the second, fourth and later
            // even-numbered rows on screen) got the #f7f9fa background above.
            rowCount++;
        }

        // All rows are created in one batchCreateNewEntryRow call inside beginInit/endInit, then
        // the grid is refreshed to show them.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");

    }

    /**
     * 隐藏多出来的列
     * @param begin 开始索引
     * @param end 结束索引
     */
    private void hidecol(int begin, int end) {
        // Both ends are inclusive: hidecol(5, 10) hides col5 through col10.
        for (int i = begin; i <= end; i++) {
            this.getView().setVisible(false, new String[] {"col" + i});
        }
        this.getView().updateView("entryentity");
    }

}
