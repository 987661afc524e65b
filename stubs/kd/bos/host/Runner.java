/*
 * Part of the stand-in host: the runner, the one short example that does the host's part. It reads
 * a script (format in the README), fills the store, opens the form with the plug-ins the script
 * names, applies each action, and gives one JSON document: what the view recorded after opening
 * and after each action (with what the plug-ins printed), then the model's data and the store's
 * changes. Usage: mvn -q compile exec:java -Dexec.args=path/to/script.json
 */
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ChartClickArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;

public class Runner {

    public static void main(String[] args) throws IOException {
        JSONObject result = run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs a script given as JSON text. */
    public static JSONObject run(String scriptText) {
        JSONObject script = JSON.parseObject(scriptText, Feature.OrderedField);
        return run(script, FormView::open);
    }

    /** Runs a script, its form's view opened by the opener (the form's own opening, or a test's start behind a licence check). */
    public static JSONObject run(JSONObject script, BiPredicate<FormView, JSONObject> opener) {
        Store.reset();
        Store.load(script.getJSONObject("store"));
        AppCache.fill(script.getJSONObject("cache"));
        if ("task".equals(script.getString("kind"))) {
            return task(script);
        }
        FormView view = view(script);
        JSONObject result = new JSONObject(true);
        JSONArray steps = new JSONArray();
        result.put("form", script.getString("form"));
        result.put("opened", false);
        result.put("steps", steps);
        boolean opened = Boolean.TRUE.equals(step(view, steps, "open", () -> opener.test(view, script.getJSONObject("data"))));
        result.put("opened", opened);
        JSONArray actions = script.getJSONArray("actions");
        for (int i = 0; opened && actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            step(view, steps, action, () -> {
                view.registerListeners();
                act(view, action);
                return null;
            });
        }
        result.put("data", toJson(view.getModel().getDataEntity()));
        result.put("store", Store.changes());
        return result;
    }

    /** Runs a scheduled task as the scheduler does: execute with the request context and the params. */
    private static JSONObject task(JSONObject script) {
        JSONObject result = new JSONObject(true);
        result.put("task", script.getJSONArray("plugins").getString(0));
        JSONArray steps = new JSONArray();
        result.put("steps", steps);
        JSONObject params = script.getJSONObject("params") == null ? new JSONObject() : script.getJSONObject("params");
        RequestContext.get().reset(script.getJSONObject("context"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(result.getString("task"));
        step(new FormView(parameter), steps, "execute", () -> {
            try {
                ((AbstractTask) Class.forName(result.getString("task")).getConstructor().newInstance()).execute(RequestContext.get(), params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("task " + result.getString("task"), e);
            }
            return null;
        });
        result.put("store", Store.changes());
        return result;
    }

    /** The view of the script's form, with its plug-ins and parent, not opened yet. */
    public static FormView view(JSONObject script) {
        String kind = script.getString("kind") == null ? "form" : script.getString("kind");
        FormShowParameter parameter = "list".equals(kind) ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(script.getString("form"));
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setBillFormId(script.getString("form"));
            ((ListShowParameter) parameter).setAppId(script.getString("app"));
        }
        RequestContext.get().reset(script.getJSONObject("context"));
        if (script.getString("status") != null) {
            parameter.setStatus(OperationStatus.valueOf(script.getString("status")));
        }
        JSONObject params = script.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        FormView view = switch (kind) {
            case "bill", "base" -> new BillView(parameter, "ADDNEW".equals(script.getString("status")) ? null : script.get("pkId"));
            case "list" -> new ListView(parameter);
            default -> new FormView(parameter);
        };
        addPlugins(view, script.getJSONArray("plugins"));
        JSONObject parent = script.getJSONObject("parent");
        if (parent != null) {
            boolean parentList = "list".equals(parent.getString("kind"));
            FormShowParameter parentParameter = parentList ? new ListShowParameter() : new FormShowParameter();
            parentParameter.setFormId(parent.getString("form"));
            if (parentList) {
                ((ListShowParameter) parentParameter).setBillFormId(parent.getString("form"));
            }
            FormView parentView = parentList ? new ListView(parentParameter) : new FormView(parentParameter);
            parentView.setPageId(parent.getString("pageId"));
            parentView.getModel().setDataEntity(Store.fromJson(parentView.getModel().getDataEntityType(),
                    parent.getJSONObject("data") == null ? new JSONObject() : parent.getJSONObject("data")));
            addPlugins(parentView, parent.getJSONArray("plugins"));
            view.setParentView(parentView);
            parentView.recordInto(view);
        }
        return view;
    }

    private static void addPlugins(FormView view, JSONArray plugins) {
        for (Object plugin : plugins == null ? new JSONArray() : plugins) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(plugin.toString()).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("plug-in " + plugin, e);
            }
        }
    }

    private static void act(FormView view, JSONObject action) {
        int row = action.getIntValue("row");
        if (action.containsKey("set")) {
            view.getModel().setValue(action.getString("set"), action.get("value"), row);
        } else if (action.containsKey("deleteRow")) {
            view.deleteRow(action.getString("deleteRow"), row);
        } else if (action.containsKey("newRow")) {
            view.getModel().createNewEntryRow(action.getString("newRow"));
        } else if (action.containsKey("filterGrid")) {
            ((FilterGrid) view.getControl(action.getString("filterGrid"))).SetValue(action.getObject("condition", FilterCondition.class));
        } else if (action.containsKey("chartClick")) {
            ((CustomChart) view.getControl(action.getString("chartClick"))).click(action.toJavaObject(ChartClickArgs.class));
        } else if (action.containsKey("click")) {
            view.click(action.getString("click"));
        } else if (action.containsKey("itemClick")) {
            String item = action.getString("item");
            view.itemClick(action.getString("itemClick"), item, action.containsKey("operationKey") ? action.getString("operationKey") : item);
        } else if (action.containsKey("operate")) {
            view.invokeOperation(action.getString("operate"));
        } else if (action.containsKey("select")) {
            ((ListView) view).select(action.getJSONArray("select"));
        } else if (action.containsKey("treeNode")) {
            ((ListView) view).treeNode(action.get("treeNode"));
        } else if (action.containsKey("spread")) {
            view.spreadEvent(action.getString("spread"), action.getString("event"), new LinkedHashMap<>(action.getJSONObject("invokeParams")));
        } else if (action.containsKey("cells")) {
            Spread spread = view.getControl(action.getString("cells"));
            action.getJSONArray("values").forEach(cell -> spread.setCell(((JSONObject) cell).getIntValue("r"), ((JSONObject) cell).getIntValue("c"), ((JSONObject) cell).get("v")));
        } else if (action.containsKey("hyperlink")) {
            ((ListView) view).hyperlink(action.getString("hyperlink"), row);
        } else if (action.containsKey("quickAddNew")) {
            view.quickAddNew(action.getString("quickAddNew"));
        } else if (action.containsKey("f7") && action.containsKey("selectedRows")) {
            view.f7Selected(action.getString("f7"), row, action.getJSONArray("selectedRows"));
        } else if (action.containsKey("f7")) {
            view.f7(action.getString("f7"), action.containsKey("row") ? row : -1);
        } else if (action.containsKey("selectRows")) {
            view.selectRows(action.getString("selectRows"), action.getJSONArray("rows").stream().mapToInt(item -> (Integer) item).toArray());
        } else if (action.containsKey("rowClick")) {
            view.rowClick(action.getString("rowClick"), row, action.getString("field"));
        } else if (action.containsKey("progress")) {
            view.progress(action.getString("progress"));
        } else if (action.containsKey("tabSelect")) {
            view.tabSelect(action.getString("tabSelect"), action.getString("tab"));
        } else if (action.containsKey("customEvent")) {
            view.customEvent(action.getString("customEvent"), action.getString("name"), action.getString("args"));
        } else if (action.containsKey("clientCallBack")) {
            view.clientCallBack(action.getString("clientCallBack"), action.getJSONObject("param"));
        } else if (action.containsKey("treeClick") || action.containsKey("treeDoubleClick")) {
            String key = action.containsKey("treeClick") ? action.getString("treeClick") : action.getString("treeDoubleClick");
            ((TreeView) view.getControl(key)).nodeClick(action.getString("parent"), action.getString("node"), action.containsKey("treeDoubleClick"));
        } else if (action.containsKey("treeCheck")) {
            ((TreeView) view.getControl(action.getString("treeCheck"))).check(action.getJSONArray("nodes").toJavaList(String.class),
                    !Boolean.FALSE.equals(action.getBoolean("checked")));
        } else if (action.containsKey("search")) {
            ((Search) view.getControl(action.getString("search"))).enter(action.getString("text"));
        } else if (action.containsKey("filterF7")) {
            ((ListView) view).filterF7(action.getString("filterF7"));
        } else if (action.containsKey("closed") && action.containsKey("selectedRows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            action.getJSONArray("selectedRows").forEach(pk -> rows.add(new ListSelectedRow(pk)));
            view.closed(action.getString("closed"), rows);
        } else if (action.containsKey("closed") && action.containsKey("returnEntity")) {
            view.closed(action.getString("closed"), Store.fromJson(kd.bos.entity.EntityMetadataCache.getDataEntityType(action.getString("returnEntity")),
                    action.getJSONObject("returnData")));
        } else if (action.containsKey("closed")) {
            view.closed(action.getString("closed"), action.get("returnData"));
        } else if (action.containsKey("confirm")) {
            view.confirmed(action.getString("confirm"), MessageBoxResult.valueOf(action.getString("result")));
        } else if (action.containsKey("close")) {
            view.close();
        } else if (action.containsKey("earlyWarnCheck")) {
            view.earlyWarnCheck();
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** Runs one step, keeping what the view recorded and what was printed meanwhile. */
    private static <T> T step(FormView view, JSONArray steps, Object action, java.util.function.Supplier<T> work) {
        int from = view.getRecords().size();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        T result;
        try {
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            result = work.get();
        } catch (KDException e) {
            view.record("error", "text", e.getMessage());
            result = null;
        } finally {
            System.setOut(out);
        }
        JSONObject step = new JSONObject(true);
        step.put("action", action);
        step.put("records", toJson(view.getRecords().subList(from, view.getRecords().size())));
        String text = printed.toString(StandardCharsets.UTF_8);
        if (!text.isEmpty()) {
            step.put("printed", JSONArray.parseArray(JSON.toJSONString(text.lines().toArray())));
        }
        steps.add(step);
        return result;
    }

    /** Values as JSON: entities through the store's form, maps and lists item by item. */
    static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) value).forEach((key, item) -> json.put(String.valueOf(key), toJson(item)));
            return json;
        } else if (value instanceof Collection && !(value instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
            JSONArray json = new JSONArray();
            ((Collection<?>) value).forEach(item -> json.add(toJson(item)));
            return json;
        }
        return Store.toJson(value);
    }
}
