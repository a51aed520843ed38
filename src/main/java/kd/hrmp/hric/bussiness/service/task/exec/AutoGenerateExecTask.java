/*
 * Runs on the distribute pool to split a root execution task: it reads the root's task info,
 * collects the ids of all mid-table rows matching its filter, cuts them into pages, builds one sub
 * task per page pointing back to the root through pid, saves them together and sends them. Each
 * sub task later reads only its own page through the inclusive startId to endId range stored in
 * its task info.
 */
package kd.hrmp.hric.bussiness.service.task.exec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.service.InitMidTableServiceHelper;
import kd.hrmp.hric.bussiness.service.impl.InitExecTaskServiceImpl;
import kd.hrmp.hric.common.bean.TaskInfo;

/**
 * 分片任务生成：按总任务的过滤条件取中间表数据 id，每 pageSize 条生成一个子任务，保存后发送
 */
public class AutoGenerateExecTask implements Runnable {

    private static final Log LOG = LogFactory.getLog(AutoGenerateExecTask.class);

    private static final int DEFAULT_PAGE_SIZE = 1000;

    private final DynamicObject parentTask;

    public AutoGenerateExecTask(DynamicObject parentTask) {
        this.parentTask = parentTask;
    }

    @Override
    public void run() {
        try {
            InitExecTaskServiceImpl execTaskService = new InitExecTaskServiceImpl();
            TaskInfo taskInfo = execTaskService.parseTaskInfo(parentTask);
            // A missing, zero or negative page size falls back to 1000.
            int pageSize = taskInfo.getPageSize() == null || taskInfo.getPageSize() <= 0 ? DEFAULT_PAGE_SIZE : taskInfo.getPageSize();
            QFilter qFilter = QFilter.fromSerializedString(taskInfo.getQfilter());
            List<Long> idList = new ArrayList<>();
            for (DynamicObject row : InitMidTableServiceHelper.queryPageCollection(taskInfo.getMidTableNumber(), "id", qFilter.toArray())) {
                idList.add(row.getLong("id"));
            }
            List<DynamicObject> subTaskList = new ArrayList<>();
            // E.g. 2500 ids with page size 1000 give pages of 1000, 1000 and 500, so three sub
            // tasks, the last holding the remainder.
            for (List<Long> page : Lists.partition(idList, pageSize)) {
                subTaskList.add(buildSubTask(taskInfo, page));
            }
            // No matching rows means nothing is saved or sent.
            if (subTaskList.isEmpty()) {
                return;
            }
            new HRBaseServiceHelper("hric_exectask").save(subTaskList.toArray(new DynamicObject[0]));
            // 子任务不计重试次数，只重新发送
            execTaskService.retry(subTaskList, false);
        } catch (Exception ex) {
            // Failures are only logged, because this runs on a pool thread with no caller to
            // receive them.
            LOG.error(ex);
        }
    }

    private DynamicObject buildSubTask(TaskInfo taskInfo, List<Long> page) throws Exception {
        DynamicObject subTask = new HRBaseServiceHelper("hric_exectask").generateEmptyDynamicObject();
        long id = ID.genLongId();
        subTask.set("id", id);
        subTask.set("number", String.valueOf(id));
        subTask.set("batchnumber", parentTask.getLong("batchnumber"));
        subTask.set("count", page.size());
        subTask.set("pid", parentTask.getLong("id"));
        subTask.set("taskstatus", "A");
        subTask.set("operatetype", parentTask.getString("operatetype"));
        subTask.set("taskstarttime", new Date());
        // The shared taskInfo is overwritten for each page and serialized at once, so each sub
        // task keeps its own range: the first and last ids of its page as read.
        taskInfo.setStartId(page.get(0));
        taskInfo.setEndId(page.get(page.size() - 1));
        subTask.set("taskinfo", JSONUtils.toString(taskInfo));
        return subTask;
    }
}
