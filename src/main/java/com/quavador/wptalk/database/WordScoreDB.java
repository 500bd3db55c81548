/*
 * Keeps word scores and sentence pron and fluency scores in a local SQLite file named
 * wordscore.db, with one table for each. Results are written with saveSentScore and
 * saveWordDetails. They are read back either as integer averages over all sentence rows or as a
 * short list of the lowest-scoring words, and clear removes them. Each public method gets the
 * database from the helper, does its work and closes it before returning, so no connection or
 * cursor lives between calls.
 */
package com.quavador.wptalk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavador.wptalk.bean.SentScoreBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordScoreDB extends SQLiteOpenHelper {

    public static String wordScoreTableName = "wordscore";
    public static String sentScoreTableName = "sentscore";
    private String tag = "WordScoreDB";

    public WordScoreDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, "wordscore.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(tag, "onCreate");
        String sql = "";
        // IF NOT EXISTS leaves an existing table untouched. Neither table has a key, so repeated
        // saves add rows rather than replacing them.
        sql  = "CREATE TABLE IF NOT EXISTS " + wordScoreTableName + "(word TEXT, score INTEGER)";
        db.execSQL(sql);
        sql  = "CREATE TABLE IF NOT EXISTS " + sentScoreTableName + "(sent TEXT, pron INTEGER, fluency INTEGER)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Inserts one row per call, so saving the same sentence twice counts it twice in
     * getSentAverage.
     */
    public void saveSentScore(String sent, int pron, int fluency) {
    	Log.d(tag, "saveSentScore");
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("sent", sent);
    	values.put("pron", pron);
        values.put("fluency", fluency);
    	db.insert(sentScoreTableName, null, values);
    	db.close();
    }

    /**
     * Each element's char and score become one word row. A JSONException on one element is printed
     * and only that element is skipped. Each insert commits on its own, not as one transaction.
     */
    public void saveWordDetails(JSONArray wordDetails) {
    	Log.d(tag, "saveWordDetails");
    	SQLiteDatabase db = this.getWritableDatabase();
        for(int w = 0; w < wordDetails.length(); w++){
            
            try {
                JSONObject objWord = wordDetails.getJSONObject(w);
                String word = objWord.getString("char");
                int score = objWord.getInt("score");
                ContentValues values = new ContentValues();
                values.put("word", word);
                values.put("score", score);
                db.insert(wordScoreTableName, null, values);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            

        }
        db.close();
    }
    
    public SentScoreBean getSentAverage() {
    	int pronTotal = 0, fluencyTotal = 0;
    	int count = 0;
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(sentScoreTableName, null, null, null, null, null, null);
        int pronIndex = cursor.getColumnIndex("pron");
        int fluencyIndex = cursor.getColumnIndex("fluency");
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop never
        // runs and count stays 0.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {      
            int pron = cursor.getInt(pronIndex); 
            pronTotal += pron;
            int fluency = cursor.getInt(fluencyIndex); 
            fluencyTotal += fluency;
            count++;
            cursor.moveToNext();
         }
        cursor.close();
        db.close();

    	Log.d(tag, "pronTotal=" + pronTotal);
    	Log.d(tag, "fluencyTotal=" + fluencyTotal);
    	Log.d(tag, "count=" + count);
        int pron = 0, fluency = 0;
        // Integer division truncates: pron totals of 170 over 3 rows give 56. With no rows both
        // averages stay 0.
        if(count > 0) {
        	pron = pronTotal / count;
        	fluency = fluencyTotal / count;
        }

        SentScoreBean scoreBean = new SentScoreBean();
        scoreBean.pron = pron;
        scoreBean.fluency = fluency;
    	return scoreBean;
    }
    
    public ArrayList<String> getBadWords(int limit) {
    	Log.d(tag, "getBadWords, limit=" + limit);
    	ArrayList<String> words = new ArrayList<String>();
    	SQLiteDatabase db = this.getReadableDatabase();
        String orderBy = "score ASC";
        // Ascending order puts each word's lowest score first, so words come out in order of their
        // lowest score.
        Cursor cursor = db.query(wordScoreTableName, null, null, null, null, null, orderBy);
        int wordIndex = cursor.getColumnIndex("word");
        int scoreIndex = cursor.getColumnIndex("score");         
        cursor.moveToFirst();
        int count = 0;
        while (cursor.isAfterLast() == false) {    
            String wordString = cursor.getString(wordIndex);  
            int score = cursor.getInt(scoreIndex);
            Log.d(tag, wordString + "=" + score);
            // Rows are sorted, so once a score reaches 55 every later row does too and the scan
            // can stop.
            if(score >= 55)
            	break;
            // Repeats are skipped without counting toward limit: rows cat 30, dog 40, cat 50, sun
            // 60 with limit 5 give [cat, dog].
            if(!words.contains(wordString)) {
            	words.add(wordString);
            	count++;
            	// This is checked only after an add, so a limit of 0 or below still returns one
            	// word when any word scores under 55.
            	if(count >= limit)
            		break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    	return words;
    }
    
    // 清空数据
    public void clear() {
    	Log.d(tag, "clear");
    	SQLiteDatabase db = this.getWritableDatabase();
        // Only rows are deleted. The tables remain, so saves keep working without onCreate running
        // again.
        db.delete(wordScoreTableName, null, null);
        db.delete(sentScoreTableName, null, null);
        db.close();
    }
    
}
