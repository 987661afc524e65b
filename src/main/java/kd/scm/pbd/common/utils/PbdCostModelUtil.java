package kd.scm.pbd.common.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;

/**
 * Rules of the cost model: its cost item tree (keys, levels, the fields only a leaf keeps, the
 * keys a formula uses) and its versions.
 */
public class PbdCostModelUtil {

    private static final String SCM_PBD_FORM_PLUGIN = "scm-pbd-formplugin";
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final String[] LEAF_FIELDS = {"itemtype", "bizobject", "defaultvalue", "testvalue", "calformula", "calformula_tag"};
    private static final Pattern KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The version label of a version code: ("002", "V") gives "V2.0"; a code that is no number is kept. */
    public static String convertToVersion(String version, String prefix) {
        try {
            return prefix + Integer.parseInt(version.trim()) + ".0";
        } catch (NumberFormatException e) {
            return prefix + version;
        }
    }

    /** A new model takes each opening param that names one of its head fields. */
    public static void copyCustomParamsToModel(IFormView view, Map<String, Object> customParams) {
        if (customParams == null) {
            return;
        }
        DynamicObject model = view.getModel().getDataEntity();
        customParams.forEach((name, value) -> {
            if (model.getDataEntityType().getProperties().containsKey(name) && !(model.get(name) instanceof DynamicObjectCollection)) {
                view.getModel().setValue(name, value);
            }
        });
    }

    /** The formula of a calformula_tag; an empty one for a blank tag. */
    public static CRFormula deserialize(String formulaJson) {
        return StringUtils.isBlank(formulaJson) ? new CRFormula() : SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
    }

    /** The row keys an expression uses, in order of use. */
    public static List<String> tranExpression(String expression) {
        List<String> keys = new ArrayList<>();
        Matcher matcher = KEY.matcher(expression == null ? "" : expression);
        while (matcher.find()) {
            keys.add(matcher.group());
        }
        return keys;
    }

    /** A random key of that length: a letter, then letters and digits, so a formula can name it. */
    public static String generate(int length) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(i == 0 ? 26 : KEY_CHARS.length())));
        }
        return key.toString();
    }

    /** The level of a row: 1 for a top row, one more for each parent above it. */
    public static int getHierarchyLevel(int rowIndex, DynamicObjectCollection rows, Map<Object, DynamicObject> idToObjectMap) {
        int level = 1;
        DynamicObject parent = idToObjectMap.get(rows.get(rowIndex).getLong("pid"));
        while (parent != null) {
            level++;
            parent = idToObjectMap.get(parent.getLong("pid"));
        }
        return level;
    }

    /** Whether the row holds something a person entered that only a leaf keeps. */
    public static boolean isUserInformationProvided(DynamicObject row) {
        for (String field : LEAF_FIELDS) {
            if (row.get(field) != null && StringUtils.isNotBlank(row.getString(field))) {
                return true;
            }
        }
        return false;
    }

    /** A row that gets a child is no leaf: it loses what only a leaf keeps. */
    public static void clearNonLeafNodeFields(DynamicObject row) {
        for (String field : LEAF_FIELDS) {
            row.set(field, null);
        }
        row.set("isleaf", false);
    }

    /** Only an audited model changes version. */
    public static void handleChangeVersionBeforeOperation(IFormView view, BeforeDoOperationEventArgs e, DynamicObject costModel) {
        if (costModel == null) {
            view.showTipNotification(ResManager.loadKDString("请选择要变更版本的成本模型。", "PbdCostModelUtil_0", SCM_PBD_FORM_PLUGIN));
            e.setCancel(true);
        } else if (!"C".equals(costModel.getString("status"))) {
            view.showTipNotification(ResManager.loadKDString("只有已审核的成本模型可以变更版本。", "PbdCostModelUtil_1", SCM_PBD_FORM_PLUGIN));
            e.setCancel(true);
        }
    }

    /**
     * The model's next version is saved as a new model to edit, which opens in a new tab. Its cost
     * item rows get new ids, and each row's pid the new id of its parent.
     */
    public static void handleChangeVersionAfterOperation(IFormView view, DynamicObject costModel) {
        DynamicObject newVersion = BusinessDataServiceHelper.loadSingle(costModel.getPkValue(), "pbd_costmodel");
        String version = newVersion.getString("version");
        String next = version.matches("\\d+") ? String.format("%0" + version.length() + "d", Integer.parseInt(version) + 1) : version;
        newVersion.set("id", 0L);
        DynamicObjectCollection rows = newVersion.getDynamicObjectCollection("treeentryentity");
        long[] rowIds = DBServiceHelper.genLongIds("t_pbd_costmodelentry", rows.size());
        Map<Long, Long> newRowIds = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            newRowIds.put(rows.get(i).getLong("id"), rowIds[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("id", rowIds[i]);
            rows.get(i).set("pid", newRowIds.getOrDefault(rows.get(i).getLong("pid"), 0L));
        }
        newVersion.set("version", next);
        newVersion.set("versionnumber", convertToVersion(next, "V"));
        newVersion.set("status", "A");
        long id = (Long) SaveServiceHelper.saveOperate("pbd_costmodel", new DynamicObject[]{newVersion}, OperateOption.create()).getSuccessPkIds().get(0);
        view.showForm(BillFormUtil.assembleShowBillFormParam("pbd_costmodel", ShowType.MainNewTabPage, OperationStatus.EDIT, id, null, null));
    }
}
