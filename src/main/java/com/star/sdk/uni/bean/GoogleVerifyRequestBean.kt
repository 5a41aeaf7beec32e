package com.star.sdk.uni.bean

import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.StarSdkAppProxy

/**
* Google 支付验证bean
*/
data class GoogleVerifyRequestBean(
    //"包名",
    val package_name: String? = NConstant.packageName ?: StarSdkAppProxy.application?.packageName,
    //商品ID
    val product_id: String? = null,
    //购买号
    val purchase_token: String? = null,
    /**
     * 购买类型
     */
    val purchase_type:Int = 1,
    //Google的收据
    val receipt:String? = null,
    //系统方的订单ID
    val sys_order_id: String? = null,
)
