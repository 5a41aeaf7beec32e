package com.star.sdk.uni.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.star.sdk.uni.bean.DBVerifyOrderBean

/**
 * Google Play orders whose verification failed, kept until the server accepts them (10000) or
 * knows them already (80045).
 */
class SQLiteDB private constructor(context: Context) :
    SQLiteOpenHelper(context, "star_sdk.db", null, 1) {

    companion object {
        private const val TABLE = "verify_order"
        private var instance: SQLiteDB? = null

        @Synchronized
        fun getInstance(context: Context?): SQLiteDB {
            return instance ?: SQLiteDB(context!!.applicationContext).also { instance = it }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, orderId TEXT, rqBean TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores the request JSON of an order, replacing an earlier row of the same order. */
    @Synchronized
    fun saveVerifyOrderInfo(uid: String?, orderId: String?, rqBean: String) {
        deleteByContent(orderId)
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("uid", uid)
            put("orderId", orderId)
            put("rqBean", rqBean)
        })
    }

    /** The oldest stored order of this user, or null when there is none. */
    @Synchronized
    fun queryVerifyOrderInfo(uid: String?): DBVerifyOrderBean? {
        uid ?: return null
        readableDatabase.query(TABLE, arrayOf("uid", "orderId", "rqBean"), "uid = ?", arrayOf(uid),
            null, null, "id", "1").use {
            return if (it.moveToFirst()) DBVerifyOrderBean(it.getString(0), it.getString(1), it.getString(2)) else null
        }
    }

    /** Deletes the rows of this order (of the orders without id when it is null). */
    @Synchronized
    fun deleteByContent(orderId: String?) {
        if (orderId == null) {
            writableDatabase.delete(TABLE, "orderId IS NULL", null)
        } else {
            writableDatabase.delete(TABLE, "orderId = ?", arrayOf(orderId))
        }
    }
}
