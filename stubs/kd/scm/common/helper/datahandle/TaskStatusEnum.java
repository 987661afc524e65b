/* Replacement for the maker's data-handling library: the statuses of a data-handling task and its subtasks ("3" is failed, as the callers' literal says). */
package kd.scm.common.helper.datahandle;

public enum TaskStatusEnum {
    TASK_DOING("2"), TASK_FAIL("3"), TASK_SUCCESS("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
