/*
 * Tracks one data handling run in a form with a progress bar and a grid of subtasks. On binding,
 * it copies the serialized run arguments from the show parameters into the page cache, fills the
 * grid and starts the bar. On each progress tick it reloads the newest result bill for the source
 * bill and refreshes the grid, then stops the bar once the overall status is success or failure.
 * Retry and skip use the result id that the grid refresh cached, mark grid rows ahead of the next
 * tick and restart the bar. Toolbar buttons follow the result bill's overall status.
 */
package kd.scm.pbd.formplugin.edit;

import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.TaskStatusEnum;
import kd.scm.pbd.business.PurDataHandleServiceHelper;

/**
 * Implements ProgresssListener so that ticks of the bar reach onProgress. State between events is
 * kept in the page cache under "abstractdatahandleargs" and "resultid".
 */
public class PdbDataHandleTaskRunningEdit extends AbstractFormPlugin implements ProgresssListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration the bar would run but never call onProgress, so the grid would
		// not refresh and the bar would not stop.
		ProgressBar progressBar = this.getView().getControl("progressbarap");
		progressBar.addProgressListener(this);
	}

	@Override
	public void onProgress(ProgressEvent e) {
		PurDataHandleArgs args = this.getArgs();
		DynamicObject[] resultObjs = this.getResultObj(args);
		// When no result bill exists yet, or the source bill id is blank, nothing happens and the
		// bar keeps polling.
		if (resultObjs != null && resultObjs.length > 0) {
			String status = resultObjs[0].getString("status");
			// The grid is refreshed before the stop check, so the final tick still shows the
			// finished state.
			this.initSubTaskEntry();
			// Any status other than failure or success keeps the bar running.
			if (status.equals(TaskStatusEnum.TASK_FAIL.getValue()) || status.equals(TaskStatusEnum.TASK_SUCCESS.getValue())) {
				this.stopBar();
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The bar is hidden but still started below, because its ticks drive the polling.
		this.getView().setVisible(false, new String[] { "progressbarap" });
		// initArgs must run first, because getArgs and initSubTaskEntry read the arguments from
		// the page cache.
		this.initArgs();
		this.initSubTaskEntry();
		this.startBar();
	}

	/*
	 * 按源单id和源单类型过滤结果单，并按创建时间倒序，取最新一条。
	 */
	private DynamicObject[] getResultObj(PurDataHandleArgs args) {
		// Returns null when the source bill id is blank, so callers must check for null. The type
		// condition is added only when a type is given. The row limit of one means the array holds
		// at most the newest result.
		String sourceBillId = args.getSourceBillId();
		String sourceBillType = args.getSourceBillType();
		QFilter qf = new QFilter("sourcebillid", "=", sourceBillId);
		if (StringUtils.isNotBlank(sourceBillType)) {
			qf.and("sourcebilltype", "=", sourceBillType);
		}
		if (StringUtils.isNotBlank(sourceBillId)) {
			return BusinessDataServiceHelper.load("pbd_schandleresult",
					"id,status,context,entryentity.subtask,entryentity.substatus,entryentity.detail", new QFilter[] { qf },
					"createtime desc", 1);
		}
		return null;
	}

	private void initArgs() {
		// The arguments are stored as a string so they survive later requests; getArgs turns them
		// back into PurDataHandleArgs.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.getView().getPageCache().put("abstractdatahandleargs",
				Parser.toString(customParams.get("abstractdatahandleargs")));
	}

	private PurDataHandleArgs getArgs() {
		// The cached JSON is parsed again on each call, so each event works on its own copy of the
		// arguments.
		return SerializationUtils.fromJsonString(
				Parser.toString(this.getView().getPageCache().get("abstractdatahandleargs")),
				PurDataHandleArgs.class);
	}

	private void initSubTaskEntry() {
		PurDataHandleArgs args = this.getArgs();

		DynamicObject[] resultObjs = this.getResultObj(args);
		if (resultObjs != null && resultObjs.length > 0) {
			DynamicObject resultObj = resultObjs[0];
			// The cached id is what the retry and skip operations later parse and pass to the
			// service helper.
			this.getView().getPageCache().put("resultid", resultObj.getPkValue().toString());
			String status = resultObj.getString("status");
			// This looks for an entry of the same result whose substatus is "3" and reads that
			// entry's subtask canskip flag. If no entry matches, canskip stays false.
			DynamicObject pbd_schandleresult = QueryServiceHelper.queryOne("pbd_schandleresult",
					"id,entryentity.subtask.canskip",
					new QFilter[] { new QFilter("id", "=", resultObj.getPkValue()).and("entryentity.substatus", "=", "3") });
			boolean canskip = false;
			if (pbd_schandleresult != null) {
				canskip = pbd_schandleresult.getBoolean("entryentity.subtask.canskip");
			}

			this.updateBtVisible(status, canskip);
			
			IFormView parentView = this.getView().getParentView();
			// isToExam stays true unless the parent list shows srm_supplierreg and the arguments
			// carry a sourceBillId. In that case the registration's toexam flag decides.
			boolean isToExam = true;
			if (null != parentView) {
				String billFormId = ((IListView)parentView).getBillFormId();
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				Object argsParam = customParams.get("abstractdatahandleargs");
				if (null != argsParam && "srm_supplierreg".equals(billFormId)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> argsParamMap = (Map<String, Object>) argsParam;
					if (null != argsParamMap.get("sourceBillId")) {
						Object sourceBillId = argsParamMap.get("sourceBillId");
						if (null != sourceBillId) {
							// The id is parsed from its string form; for example, the value 123
							// becomes 123L.
							QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(sourceBillId)));
							DynamicObject supplierreg = QueryServiceHelper.queryOne("srm_supplierreg", "toexam", qFilter.toArray());
							if (null != supplierreg) {
								isToExam = supplierreg.getBoolean("toexam");
							}
						}
					}
				}
			}
			
			// 无需考察时不显示该子任务
			long srmSupRegBtopAptitudeId = 1305731912609879040L;
			DynamicObjectCollection entryEntity = resultObj.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection curRunningEntryEntity = this.getModel().getEntryEntity("entryentity");
			// Rows are dropped only from the loaded result in memory and nothing is saved.
			// Iterator.remove keeps the loop valid while removing. A row goes when its subtask is
			// not displayed, or when it is the constant subtask id and isToExam is false.
			Iterator<DynamicObject> iterator = entryEntity.iterator();
			while (iterator.hasNext()) {
				DynamicObject next = iterator.next();
				boolean isdisplay = next.getBoolean("subtask.isdisplay");
				long taskId = next.getLong("subtask.id");
				if (!isdisplay) {
					iterator.remove();
				} else if (srmSupRegBtopAptitudeId == taskId && !isToExam) {
					iterator.remove();
				}
			}
			// Rows are added or dropped at the end, so row i of the grid lines up with row i of the
			// filtered result.
			while (entryEntity.size() > curRunningEntryEntity.size()) {
				curRunningEntryEntity.addNew();
			}
			while (entryEntity.size() < curRunningEntryEntity.size()) {
				curRunningEntryEntity.remove(curRunningEntryEntity.size() - 1);
			}
			// Values are set by row index, so each grid row takes subtask, substatus and detail
			// from the result row at the same position.
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entryRow = entryEntity.get(i);
				DynamicObject subtask = entryRow.getDynamicObject("subtask");
				String substatus = entryRow.getString("substatus");
				String detail = entryRow.getString("detail");
				this.getModel().setValue("subtask", subtask, i);
				this.getModel().setValue("substatus", substatus, i);
				this.getModel().setValue("detail", detail, i);
			}
		} else {
			// No result bill exists yet, so the grid is built from the task configuration, and
			// retry, skip and close stay hidden while the run starts.
			this.getView().setVisible(false, new String[] { "bar_retry", "bar_skip", "bar_close" });

			Long taskConfigId = args.getTaskConfigId();
			// A missing or zero config id shows a tip, leaves only close visible and empties the
			// grid. The grid is refreshed here because the return skips the final updateView.
			if (taskConfigId == null || taskConfigId.equals(0L)) {
				this.getView().showTipNotification(ResManager.loadKDString("源单不存在相应业务的任务记录。",
						"PdbDataHandleTaskRunningEdit_2", "scm-pbd-formplugin"));
				this.getView().setVisible(false, new String[] { "bar_retry", "bar_skip", "bar_back" });
				this.getView().setVisible(true, new String[] { "bar_close" });
				this.getModel().getEntryEntity("entryentity").clear();
				this.getView().updateView("entryentity");
				return;
			}
			DynamicObject config = BusinessDataServiceHelper.loadSingle(taskConfigId, "pbd_srmdatasetting");
			if (null != config) {
				DynamicObjectCollection col = config.getDynamicObjectCollection("entryentity");
				// Sorts by subsort ascending; for example, subsort values 3, 1, 2 become 1, 2, 3.
				col.sort(new Comparator<DynamicObject>() {
					public int compare(DynamicObject o1, DynamicObject o2) {
						return o1.getInt("subsort") - o2.getInt("subsort");
					}
				});
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
				entryentity.clear();
				for (DynamicObject entry : col) {
					boolean valid = entry.getBoolean("valid");
					String className = entry.getString("task.classname");
					boolean isdisplay = entry.getBoolean("task.isdisplay");
					// A config row is shown only when it is valid, names a class and is marked for
					// display. Each shown row starts with substatus "1".
					if (valid && !StringUtils.isBlank(className) && isdisplay) {
						DynamicObject entryRow = entryentity.addNew();
						entryRow.set("subtask", entry.get("task"));
						entryRow.set("substatus", "1");
					}
				}

			}
		}
		// Sends the grid model changes to the client for both branches.
		this.getView().updateView("entryentity");
	}

	private void updateSubTaskEntry() {
		// Only the first failed grid row is switched to doing, so the grid shows the retry before
		// the next tick reloads the result.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entryRow : entryentity) {
			String substatus = entryRow.getString("substatus");
			if (substatus.equals(TaskStatusEnum.TASK_FAIL.getValue())) {
				entryRow.set("substatus", TaskStatusEnum.TASK_DOING.getValue());
				break;
			}
		}
		this.getView().updateView("entryentity");
	}

	private void updateResult(Long resultId) {
		// Loads only the entry statuses needed here and returns quietly when the result bill is
		// gone.
		DynamicObject pbd_schandleresult = BusinessDataServiceHelper.loadSingle("pbd_schandleresult",
				"entryentity,entryentity.substatus",
				new QFilter[] { new QFilter("id", "=", resultId) });
		if (pbd_schandleresult == null) {
			return;
		}
		DynamicObjectCollection entryentity = pbd_schandleresult.getDynamicObjectCollection("entryentity");
		// index runs one ahead of the 0-based row position, so at the first failed row it points
		// at the following row. Example: statuses [success, fail, pending] give index 2 at the
		// failed row, so row 2 becomes doing. If the failed row is last, index equals the size and
		// no row advances.
		int index = 1;
		for (DynamicObject entryRow : entryentity) {
			String substatus = entryRow.getString("substatus");
			if (!substatus.equals(TaskStatusEnum.TASK_FAIL.getValue())) {
				index++;
				continue;
			}
			// The failed row gets substatus "5", and the walk stops after the first failed row.
			entryRow.set("substatus", "5");
			if (index < entryentity.size()) {
				entryentity.get(index).set("substatus", TaskStatusEnum.TASK_DOING.getValue());
			}
			break;
		}

		// Writes the changed statuses back to the stored result bill.
		SaveServiceHelper.update(new DynamicObject[] { pbd_schandleresult });
	}

	private void updateSubTaskSkipEntry() {
		// Does the same walk as updateResult on the grid rows, but only refreshes the view and
		// does not save.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		int index = 1;
		for (DynamicObject entryRow : entryentity) {
			String substatus = entryRow.getString("substatus");
			if (!substatus.equals(TaskStatusEnum.TASK_FAIL.getValue())) {
				index++;
				continue;
			}
			entryRow.set("substatus", "5");
			if (index < entryentity.size()) {
				entryentity.get(index).set("substatus", TaskStatusEnum.TASK_DOING.getValue());
			}
			break;
		}
		this.getView().updateView("entryentity");
	}

	private void updateBtVisible(String status, boolean canskip) {
		// Success leaves only close. Failure shows retry and close, with skip shown only when
		// canskip is true. Doing shows only back. Any other status leaves the buttons unchanged.
		if (status.equals(TaskStatusEnum.TASK_SUCCESS.getValue())) {
			this.getView().setVisible(false, new String[] { "bar_retry", "bar_skip", "bar_back" });
			this.getView().setVisible(true, new String[] { "bar_close" });
		} else if (status.equals(TaskStatusEnum.TASK_FAIL.getValue())) {
			this.getView().setVisible(false, new String[] { "bar_back" });
			this.getView().setVisible(true, new String[] { "bar_retry", "bar_close" });
			this.getView().setVisible(canskip, new String[] { "bar_skip" });
		} else if (status.equals(TaskStatusEnum.TASK_DOING.getValue())) {
			this.getView().setVisible(false, new String[] { "bar_retry", "bar_skip", "bar_close" });
			this.getView().setVisible(true, new String[] { "bar_back" });
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Buttons switch to the running state before the service call. Then the grid marks the
		// failed row as doing, and the bar restarts so ticks poll the result again.
		if (operateKey.equals("retry")) {
			String resultStrId = this.getView().getPageCache().get("resultid");
			Long resultId = Long.parseLong(resultStrId);
			if (resultId == null || resultId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到对应的执行结果单。",
						"PdbDataHandleTaskRunningEdit_1", "scm-pbd-formplugin"));
				return;
			}
			this.getView().setVisible(false, new String[] { "bar_retry", "bar_skip", "bar_close" });
			this.getView().setVisible(true, new String[] { "bar_back" });
			PurDataHandleServiceHelper.retryPurDataHandle(resultId);
			this.updateSubTaskEntry();
			this.startBar();
		} else if (operateKey.equals("skip")) {
			String resultStrId = this.getView().getPageCache().get("resultid");
			Long resultId = Long.parseLong(resultStrId);
			if (resultId == null || resultId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到对应的执行结果单。",
						"PdbDataHandleTaskRunningEdit_1", "scm-pbd-formplugin"));
				return;
			}
			this.getView().setVisible(false, new String[] { "bar_retry", "bar_close", "bar_skip" });
			this.getView().setVisible(true, new String[] { "bar_back" });
			PurDataHandleServiceHelper.skipPurDataHandle(resultId);
			this.updateResult(resultId);
			this.updateSubTaskSkipEntry();
			this.startBar();
		}
	}

	private void startBar() {
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.start();
	}

	private void stopBar() {
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.stop();
	}
}
