/*
 * Serializable holder for the current payment; it declares only its serialVersionUID.
 */
package cn.uc.gamesdk.info;

import java.io.Serializable;

/**
 * 当前支付的订单参数.
 */
public class PaymentInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
