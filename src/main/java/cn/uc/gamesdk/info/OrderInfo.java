package cn.uc.gamesdk.info;

/**
 * 支付结果回调中的订单信息.
 */
public class OrderInfo {
}
