/* Stand-in for the host platform's sort directions. */
package kd.bos.entity.filter;

public enum SortType {
    ASC(0), DESC(1);

    private final int value;

    SortType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
