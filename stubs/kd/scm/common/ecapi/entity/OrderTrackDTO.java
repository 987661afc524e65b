/* Replacement for the maker's e-commerce API entity: the track of an order, its parcel and its logistics steps. */
package kd.scm.common.ecapi.entity;

import java.util.List;

public class OrderTrackDTO {

    private final String pOrderId;
    private final String logisticNumber;
    private final String expressCompany;
    private final List<OrderLogistics> orderLogistics;

    public OrderTrackDTO(String pOrderId, String logisticNumber, String expressCompany, List<OrderLogistics> orderLogistics) {
        this.pOrderId = pOrderId;
        this.logisticNumber = logisticNumber;
        this.expressCompany = expressCompany;
        this.orderLogistics = orderLogistics;
    }

    public String getpOrderId() {
        return pOrderId;
    }

    public String getLogisticNumber() {
        return logisticNumber;
    }

    public String getExpressCompany() {
        return expressCompany;
    }

    public List<OrderLogistics> getOrderLogistics() {
        return orderLogistics;
    }
}
