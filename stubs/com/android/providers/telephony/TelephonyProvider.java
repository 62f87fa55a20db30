// 휴대폰의 문자 저장소(Android 의 Telephony provider: content://sms, content://mms)를 대신하는 작은 대역(stand-in).
// 메모리 안의 SQLite 데이터베이스에 앱이 묻는 것만 답한다: sms(_id, address, date[ms], body),
// mms 의 pdu(_id, ct_t, date[s]), addr(msg_id, address), part(_id, mid, ct, text, _data) 와 part 파일 열기.
// 실제 휴대폰에서는 시스템이 제공하므로 앱의 매니페스트에 없고, 시작(RunApp)과 테스트가 "sms", "mms" 로 등록한다.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class TelephonyProvider extends ContentProvider
{
	private SQLiteOpenHelper mOpenHelper = null;

	@Override
	public boolean onCreate()
	{
		// 이름 없는 데이터베이스 = 메모리 안의 데이터베이스
		mOpenHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, ct_t TEXT, date INTEGER)");
				db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT)");
				db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		};
		return true;
	}

	// sms/..., mms/<id>/addr, mms/part..., 그 밖의 mms/... (inbox 포함) 순으로 테이블을 고른다.
	private static String GetTable(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if("sms".equals(uri.getAuthority())) return "sms";
		if(segments.contains("addr")) return "addr";
		if(segments.contains("part")) return "part";
		return "pdu";
	}

	// mms/<id>/addr 는 그 메시지(msg_id)의 주소만, 숫자로 끝나는 주소(sms/5, mms/inbox/5, mms/part/5)는 그 _id 의 행만 고른다.
	private static String[] GetIdFilter(Uri uri)
	{
		String strLast = uri.getLastPathSegment();
		if(GetTable(uri).equals("addr"))
			return new String[] {"msg_id = ?", uri.getPathSegments().get(0)};
		if(strLast != null && TextUtils.isDigitsOnly(strLast))
			return new String[] {"_id = ?", strLast};
		return null;
	}

	private static String GetSelection(Uri uri, String selection)
	{
		String[] filter = GetIdFilter(uri);
		return filter == null ? selection : DatabaseUtils.concatenateWhere(selection, filter[0]);
	}

	private static String[] GetSelectionArgs(Uri uri, String[] selectionArgs)
	{
		String[] filter = GetIdFilter(uri);
		return filter == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {filter[1]});
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return mOpenHelper.getReadableDatabase().query(GetTable(uri), projection, GetSelection(uri, selection), GetSelectionArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = mOpenHelper.getWritableDatabase().insert(GetTable(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return mOpenHelper.getWritableDatabase().delete(GetTable(uri), GetSelection(uri, selection), GetSelectionArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	// mms/part/<part _id>: 본문이 파일(_data)에 있는 파트를 연다.
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		Cursor cur = query(uri, new String[] {"_data"}, null, null, null);
		String strPath = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		if(strPath == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(strPath), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
