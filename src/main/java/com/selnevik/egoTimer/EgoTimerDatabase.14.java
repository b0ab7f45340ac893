package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import util.AppSettings;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the SQLiteOpenHelper subclass that creates the app's tables and fills a new database with
 * its starting rows.
 */
public class EgoTimerDatabase {

    /**
     * The framework calls onCreate only when the database file is new, onUpgrade when the stored
     * version is lower than the one passed here, and onOpen on every open after either of those.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Every statement uses IF NOT EXISTS, so running this on a database that already has these
         * tables leaves their rows alone and does not throw.
         */
        public static boolean createTables2(SQLiteDatabase db) {

            // The date column is NOT NULL in all three tables, so any insert that leaves date out
            // is rejected by SQLite.
            db.execSQL("CREATE TABLE IF NOT EXISTS sharings(_id integer primary key autoincrement, status text, table_type text, user_id_cloud integer, shared_user_id_cloud integer, shared_user_name text, shared_user_email text, sharer_user_email text, user_name text, assId integer, assId_cloud integer, share_type text, message text, shared_date text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text not null);");

            db.execSQL("CREATE TABLE IF NOT EXISTS sharings_log(_id integer primary key autoincrement, status text, table_type text, assId integer, assId_cloud integer, predicate text, log text, comment text, user_id_cloud text, user_name text, affected_user_ids_cloud text, last_cloud_sync_date text, cloud_sync_status text, cloudID text, log_date text, date text not null);");

            db.execSQL("CREATE TABLE IF NOT EXISTS cache_sharings(_id integer primary key autoincrement, status text, nr_attempts integer, assId_cloud integer, assId integer, table_type text, share_type text, shared_user_email text, user_email text, shared_user_id_cloud integer, do_not_send_email integer, is_user_me integer, message text, date text not null);");

            // execSQL throws SQLException when a statement fails, so reaching this line means all
            // three tables exist. The method never returns false.
            return true;
        }

        // Seeds a freshly created database with languages, suggestions, bullets and the initial config row
        private static void insertInitialData(SQLiteDatabase db) {
            // One ContentValues serves all seven language rows. Each block puts the same five
            // keys, so every insert overwrites all of them and nothing carries over from the
            // previous language. A key added to only one block would also be written into every
            // later row.
            ContentValues cv = new ContentValues();
            // 1
            cv.put("title", "English");
            // The numeric languageID is stored as text. The suggestion and bullet rows below refer
            // to a language by its isoCode ("eng"), not by this number.
            cv.put("languageID", "1");
            cv.put("isoCode", "eng");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 2
            cv.put("title", "German");
            cv.put("languageID", "2");
            cv.put("isoCode", "deu");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 3
            cv.put("title", "Spanish");
            cv.put("languageID", "3");
            cv.put("isoCode", "spa");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 4
            cv.put("title", "Portugese");
            cv.put("languageID", "4");
            cv.put("isoCode", "por");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 5
            cv.put("title", "Italian");
            cv.put("languageID", "5");
            cv.put("isoCode", "ita");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 6
            cv.put("title", "Russian");
            cv.put("languageID", "6");
            cv.put("isoCode", "rus");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // 7
            cv.put("title", "French");
            cv.put("languageID", "7");
            cv.put("isoCode", "fra");

            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            // ..write a novel
            List<String> lst1 = new ArrayList<String>();
            lst1.add("..write a novel");
            lst1.add("..learn Spanish");
            lst1.add("..run a marathon");
            ContentValues cv1 = new ContentValues();
            // Every title in a group gets the same entryID (all three here get "1"). entryID
            // therefore marks the group, and rows within a group differ only by title.
            for (String title : lst1) {
                cv1.put("entryID", "1");
                // "eng" matches the isoCode of the English row, not its languageID "1".
                cv1.put("languageID", "eng");
                cv1.put("title", title);
                cv1.put("category", "Do");
                cv1.put("body", "");

                cv1.put("status", "new");
                // parentid names the screen a suggestion belongs to. The first three groups share
                // "myGoalFinder", while groups 4 to 6 share "mySpareTime".
                cv1.put("parentid", "myGoalFinder");

                cv1.put("body", "init");
                cv1.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv1);
            }

            // ..have good posture
            List<String> lst2 = new ArrayList<String>();
            lst2.add("..have good posture");
            lst2.add("..have my own boat");
            lst2.add("..have a cat");
            ContentValues cv2 = new ContentValues();
            for (String title : lst2) {
                cv2.put("entryID", "2");
                cv2.put("languageID", "eng");
                cv2.put("title", title);
                cv2.put("category", "Have");
                cv2.put("body", "");
                cv2.put("status", "new");
                cv2.put("parentid", "myGoalFinder");
                cv2.put("body", "init");
                cv2.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv2);
            }

            // ..become financially independent
            List<String> lst3 = new ArrayList<String>();
            lst3.add("..become financially independent");
            lst3.add("..become an actor");
            ContentValues cv3 = new ContentValues();
            for (String title : lst3) {
                cv3.put("entryID", "3");
                cv3.put("languageID", "eng");
                cv3.put("title", title);
                cv3.put("category", "Be");
                cv3.put("body", "");
                cv3.put("parentid", "myGoalFinder");
                cv3.put("status", "new");
                cv3.put("body", "init");
                cv3.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv3);
            }

            // Basketball, Baseball, Football, Skiing, Climbing,..
            List<String> lst4 = new ArrayList<String>();
            lst4.add("Basketball");
            lst4.add("Baseball");
            lst4.add("Football");
            lst4.add("Skiing");
            lst4.add("Climbing");
            lst4.add("Boxing");
            lst4.add("Golf");
            lst4.add("Gymnastics");
            lst4.add("Rowing");
            lst4.add("Ice hockey");
            ContentValues cv4 = new ContentValues();
            for (String title : lst4) {
                cv4.put("entryID", "4");
                cv4.put("languageID", "eng");
                cv4.put("title", title);
                cv4.put("category", "Sports");
                cv4.put("body", "");
                cv4.put("status", "new");
                cv4.put("parentid", "mySpareTime");
                cv4.put("body", "init");
                cv4.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv4);
            }

            // Movies, TV,..
            List<String> lst5 = new ArrayList<String>();
            lst5.add("Movies");
            lst5.add("TV");
            lst5.add("Computer games");
            lst5.add("Reading");
            lst5.add("Outdoor recreation");

            ContentValues cv5 = new ContentValues();
            for (String title : lst5) {
                cv5.put("entryID", "5");
                cv5.put("languageID", "eng");
                cv5.put("title", title);
                cv5.put("category", "Entertainment");
                cv5.put("body", "");
                cv5.put("status", "new");
                cv5.put("parentid", "mySpareTime");
                cv5.put("body", "init");
                cv5.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv5);
            }

            // Collecting, Photography,..
            List<String> lst6 = new ArrayList<String>();
            lst6.add("Collecting");
            lst6.add("Photography");
            lst6.add("Scale modeling");
            lst6.add("Cooking");
            lst6.add("Gardening");
            lst6.add("Fishkeeping");

            ContentValues cv6 = new ContentValues();
            for (String title : lst6) {
                cv6.put("entryID", "6");
                cv6.put("languageID", "eng");
                cv6.put("title", title);
                cv6.put("category", "Special Interests");
                cv6.put("body", "");
                cv6.put("status", "new");
                cv6.put("parentid", "mySpareTime");
                cv6.put("body", "init");
                cv6.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv6);
            }

            // MiniBreaks
            List<String> lst7 = new ArrayList<String>();
            lst7.add("Juggling");
            lst7.add("Rope skipping");
            lst7.add("Push-ups");
            lst7.add("Pull-ups");
            lst7.add("Cleaning");
            lst7.add("Squats");
            lst7.add("Jumping Jack");
            lst7.add("Socializing");
            lst7.add("Yoga");

            ContentValues cv7 = new ContentValues();
            for (String title : lst7) {
                cv7.put("entryID", "7");
                cv7.put("languageID", "eng");
                cv7.put("title", title);
                cv7.put("category", "");
                cv7.put("body", "");
                cv7.put("status", "new");
                cv7.put("parentid", "MiniBreaks");
                cv7.put("body", "init");
                cv7.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv7);
            }

            // Stamina
            List<String> lst8 = new ArrayList<String>();
            lst8.add("Have my endurance checked");
            lst8.add("Learn more about endurance training");
            lst8.add("Choose adequate endurance exercises");
            lst8.add("Establish an endurance training program");
            lst8.add("Exercise for half an hour every day");

            ContentValues cv8 = new ContentValues();
            for (String title : lst8) {
                cv8.put("entryID", "8");
                cv8.put("languageID", "eng");
                cv8.put("title", title);
                cv8.put("category", "");
                cv8.put("body", "");
                // "myStamina" is the same string as the title of the second bullet. Renaming
                // either one breaks the link between these suggestions and that bullet.
                cv8.put("parentid", "myStamina");
                cv8.put("status", "new");
                cv8.put("body", "init");
                cv8.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv8);
            }

            // Nutrition
            List<String> lst9 = new ArrayList<String>();
            lst9.add("learn more about healthy nutrition");
            lst9.add("establish a plan to eat healthy");
            lst9.add("avoid drinking beverages containing sugar");
            lst9.add("cut down red meat intake");
            lst9.add("eat more vegetables");
            lst9.add("eat more fiber");
            lst9.add("start the day with a healthy breakfast.");

            ContentValues cv9 = new ContentValues();
            for (String title : lst9) {
                cv9.put("entryID", "9");
                cv9.put("languageID", "eng");
                cv9.put("title", title);
                cv9.put("category", "");
                cv9.put("body", "");
                // "myNutrition" must stay equal to the title of the first bullet, for the same
                // reason as the stamina group.
                cv9.put("parentid", "myNutrition");
                cv9.put("status", "new");
                cv9.put("body", "init");
                cv9.put("date", "2010-01-01 00:00:00");
                db.insert("suggestions", null, cv9);
            }

            // myBody

            ContentValues bs_bullet1 = new ContentValues();
            // Unlike suggestions, each bullet has its own entryID, running from 1 to 8.
            bs_bullet1.put("entryID", "1");
            bs_bullet1.put("languageID", "eng");
            // A bullet's title is the key that bulletentries.parentbulletid and some suggestion
            // parentids point to. The parentid groups bullets under a section such as "myBody".
            bs_bullet1.put("title", "myNutrition");
            bs_bullet1.put("parentid", "myBody");

            bs_bullet1.put("style", "seekbar");
            bs_bullet1.put("body", "init");
            bs_bullet1.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet1);

            ContentValues bs_bullet2 = new ContentValues();
            bs_bullet2.put("entryID", "2");
            bs_bullet2.put("languageID", "eng");
            bs_bullet2.put("title", "myStamina");
            bs_bullet2.put("parentid", "myBody");

            bs_bullet2.put("style", "seekbar");
            bs_bullet2.put("body", "init");
            bs_bullet2.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet2);

            ContentValues bs_bullet3 = new ContentValues();
            bs_bullet3.put("entryID", "3");
            bs_bullet3.put("languageID", "eng");
            bs_bullet3.put("title", "myMuscles");
            bs_bullet3.put("parentid", "myBody");

            bs_bullet3.put("style", "seekbar");
            bs_bullet3.put("body", "init");
            bs_bullet3.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet3);

            // myMind

            ContentValues bs_bullet4 = new ContentValues();
            bs_bullet4.put("entryID", "4");
            bs_bullet4.put("languageID", "eng");
            bs_bullet4.put("title", "Procrastination");
            bs_bullet4.put("parentid", "myMind");

            bs_bullet4.put("style", "seekbar");
            bs_bullet4.put("body", "init");
            bs_bullet4.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet4);

            ContentValues bs_bullet5 = new ContentValues();
            bs_bullet5.put("entryID", "5");
            bs_bullet5.put("languageID", "eng");
            bs_bullet5.put("title", "Being organized");
            bs_bullet5.put("parentid", "myMind");

            bs_bullet5.put("style", "seekbar");
            bs_bullet5.put("body", "init");
            bs_bullet5.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet5);

            // myBeloved

            ContentValues bs_bullet6 = new ContentValues();
            bs_bullet6.put("entryID", "6");
            bs_bullet6.put("languageID", "eng");
            bs_bullet6.put("title", "myPartner");
            bs_bullet6.put("parentid", "myBeloved");

            bs_bullet6.put("style", "seekbar");
            bs_bullet6.put("body", "init");
            bs_bullet6.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet6);

            // myMoney

            ContentValues bs_bullet7 = new ContentValues();
            bs_bullet7.put("entryID", "7");
            bs_bullet7.put("languageID", "eng");
            bs_bullet7.put("title", "myIncome");
            bs_bullet7.put("parentid", "myMoney");

            bs_bullet7.put("style", "seekbar");
            bs_bullet7.put("body", "init");
            bs_bullet7.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet7);

            ContentValues bs_bullet8 = new ContentValues();
            bs_bullet8.put("entryID", "8");
            bs_bullet8.put("languageID", "eng");
            bs_bullet8.put("title", "myDebt");
            bs_bullet8.put("parentid", "myMoney");

            bs_bullet8.put("style", "seekbar");
            bs_bullet8.put("body", "init");
            bs_bullet8.put("date", "2010-01-01 00:00:00");
            db.insert("bullets", null, bs_bullet8);

            // myBody -> myNutrition

            ContentValues bs_bulletentries1 = new ContentValues();
            // parentbulletid must equal a bullet title exactly, including spaces and case, e.g.
            // "Being organized".
            bs_bulletentries1.put("parentbulletid", "myNutrition");
            bs_bulletentries1.put("languageID", "eng");
            bs_bulletentries1.put("sbtitle", "Am I satisfied with my nutrition?");
            bs_bulletentries1.put("sbsubtitle", "");
            bs_bulletentries1.put("sbnumber", 3);
            bs_bulletentries1.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            bs_bulletentries1.put("sbbody", "");
            bs_bulletentries1.put("sbinfobody", "");
            bs_bulletentries1.put("listtitle", "What can I do to improve my nutrition?");
            bs_bulletentries1.put("listsubtitle", "");
            bs_bulletentries1.put("listbody", "");
            bs_bulletentries1.put("body", "init");
            bs_bulletentries1.put("listinfobody",
                    "We are what we eat. There are a number of reasons why a proper nutrition should be on top of our "
                            + "list:"
                            + "It will increase our immunity and our overall health. We will have more energy and look better. "
                            + "As a result we will live longer and feel better as we do so.");
            bs_bulletentries1.put("style", "lisb");
            bs_bulletentries1.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries1);

            // myBody -> myStamina

            ContentValues bs_bulletentries2 = new ContentValues();
            bs_bulletentries2.put("parentbulletid", "myStamina");
            bs_bulletentries2.put("languageID", "eng");
            bs_bulletentries2.put("sbtitle", "Do I have a good stamina?");
            bs_bulletentries2.put("sbsubtitle", "");
            bs_bulletentries2.put("sbnumber", 3);
            bs_bulletentries2.put("sbentries", "I barely make it up the stairs/It's just sufficient/Yes, I can run long "
                    + "distances");
            bs_bulletentries2.put("sbbody", "");
            bs_bulletentries2.put("sbinfobody", "");
            bs_bulletentries2.put("listtitle", "What can I do to improve my stamina?");
            bs_bulletentries2.put("listsubtitle", "");
            bs_bulletentries2.put("body", "init");
            bs_bulletentries2.put("listbody", "");
            bs_bulletentries2.put("listinfobody", "");
            bs_bulletentries2.put("style", "lisb");
            bs_bulletentries2.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries2);

            // myBody -> myMuscles

            ContentValues bs_bulletentries3 = new ContentValues();
            bs_bulletentries3.put("parentbulletid", "myMuscles");
            bs_bulletentries3.put("languageID", "eng");
            bs_bulletentries3.put("sbtitle", "Am I satisfied with my strength and my physique?");
            bs_bulletentries3.put("sbsubtitle", "");
            bs_bulletentries3.put("sbnumber", 3);
            bs_bulletentries3.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            bs_bulletentries3.put("sbbody", "");
            bs_bulletentries3.put("sbinfobody", "");
            bs_bulletentries3.put("listtitle", "What can I do to get in shape? ");
            bs_bulletentries3.put("listsubtitle", "");
            bs_bulletentries3.put("listbody", "");
            bs_bulletentries3.put("body", "init");
            bs_bulletentries3.put("listinfobody", "");
            bs_bulletentries3.put("style", "lisb");
            bs_bulletentries3.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries3);

            // myMind -> Procrastination

            ContentValues bs_bulletentries4 = new ContentValues();
            bs_bulletentries4.put("parentbulletid", "Procrastination");
            bs_bulletentries4.put("languageID", "eng");
            bs_bulletentries4.put("sbtitle", "Am I a procrastinator?");
            bs_bulletentries4.put("sbsubtitle", "");
            bs_bulletentries4.put("sbnumber", 3);
            bs_bulletentries4.put("sbentries", "Yes, absolutely!/Sometimes/No, not at all!");
            bs_bulletentries4.put("sbbody", "");
            bs_bulletentries4.put("sbinfobody", "");
            bs_bulletentries4.put("listtitle", "What can I do to stop procrastinating?");
            bs_bulletentries4.put("listsubtitle", "");
            bs_bulletentries4.put("body", "init");
            bs_bulletentries4.put("listbody", "");
            bs_bulletentries4.put("listinfobody", "");
            bs_bulletentries4.put("style", "lisb");
            bs_bulletentries4.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries4);

            // myMind -> Being organized

            ContentValues bs_bulletentries5 = new ContentValues();
            bs_bulletentries5.put("parentbulletid", "Being organized");
            bs_bulletentries5.put("languageID", "eng");
            bs_bulletentries5.put("sbtitle", "Do I consider myself being organized?");
            bs_bulletentries5.put("sbsubtitle", "");
            bs_bulletentries5.put("sbnumber", 3);
            bs_bulletentries5.put("sbentries", "I'm not very organized/I'm somewhat organized/I'm absolutely organized");
            bs_bulletentries5.put("sbbody", "");
            bs_bulletentries5.put("sbinfobody", "");
            bs_bulletentries5.put("listtitle", "What can I do to better organize myself?");
            bs_bulletentries5.put("listsubtitle", "");
            bs_bulletentries5.put("listbody", "");
            bs_bulletentries5.put("listinfobody", "");
            bs_bulletentries5.put("body", "init");
            bs_bulletentries5.put("style", "lisb");
            bs_bulletentries5.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries5);

            // myBeloved -> myPartner

            ContentValues bs_bulletentries6 = new ContentValues();
            bs_bulletentries6.put("parentbulletid", "myPartner");
            bs_bulletentries6.put("languageID", "eng");
            bs_bulletentries6.put("sbtitle", "Is my relation satisfactory?");
            bs_bulletentries6.put("sbsubtitle", "");
            bs_bulletentries6.put("sbnumber", 3);
            bs_bulletentries6.put("sbentries", "No, not really/Sometimes/Yes, absolutely");
            bs_bulletentries6.put("sbbody", "");
            bs_bulletentries6.put("sbinfobody", "");
            bs_bulletentries6.put("listtitle", "What can I do to improve my relationship?");
            bs_bulletentries6.put("listsubtitle", "");
            bs_bulletentries6.put("listbody", "");
            bs_bulletentries6.put("listinfobody", "");
            bs_bulletentries6.put("body", "init");
            bs_bulletentries6.put("style", "lisb");
            bs_bulletentries6.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries6);

            // myMoney -> myIncome

            ContentValues bs_bulletentries7 = new ContentValues();
            bs_bulletentries7.put("parentbulletid", "myIncome");
            bs_bulletentries7.put("languageID", "eng");
            bs_bulletentries7.put("sbtitle", "Am I satisfied with my income?");
            bs_bulletentries7.put("sbsubtitle", "");
            bs_bulletentries7.put("sbnumber", 3);
            bs_bulletentries7.put("sbentries", "I could earn more/It's OK/Yes, it couldn't be better");
            bs_bulletentries7.put("sbbody", "");
            bs_bulletentries7.put("sbinfobody", "");
            bs_bulletentries7.put("listtitle", " Is there anything I can do to improve my income?");
            bs_bulletentries7.put("listsubtitle", "");
            bs_bulletentries7.put("listbody", "");
            bs_bulletentries7.put("listinfobody", "");
            bs_bulletentries7.put("body", "init");
            bs_bulletentries7.put("style", "lisb");
            bs_bulletentries7.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries7);

            // myMoney -> myDebt

            ContentValues bs_bulletentries8 = new ContentValues();
            bs_bulletentries8.put("parentbulletid", "myDebt");
            bs_bulletentries8.put("languageID", "eng");
            bs_bulletentries8.put("sbtitle", "Do I have debt?");
            bs_bulletentries8.put("sbsubtitle", "");
            bs_bulletentries8.put("sbnumber", 3);
            bs_bulletentries8.put("sbentries", "I have lots of debt/ I have a little debt/ I'm debt-free");
            bs_bulletentries8.put("sbbody", "");
            bs_bulletentries8.put("sbinfobody", "");
            bs_bulletentries8.put("listtitle", "What can I do to get rid of my debt?");
            bs_bulletentries8.put("listsubtitle", "");
            bs_bulletentries8.put("listbody", "");
            bs_bulletentries8.put("listinfobody", "");
            bs_bulletentries8.put("body", "init");
            bs_bulletentries8.put("style", "lisb");
            bs_bulletentries8.put("date", "2010-01-01 00:00:00");
            db.insert("bulletentries", null, bs_bulletentries8);

            // Initial config row
            String currentDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
            ContentValues cvConfig = new ContentValues();

            // This is the only config row the seed writes, and it is tied to user_id 1.
            cvConfig.put("user_id", 1);
            // The fixed timestamps use the same "yyyy-MM-dd HH:mm:ss" layout as currentDate.
            // Compared as strings they therefore sort chronologically, and this one sorts before
            // any later real date.
            cvConfig.put("dateLastMyDayStarted", "2010-01-01 00:00:00");
            cvConfig.put("dateLastMyDayEnded", "2010-01-01 00:00:00");
            // This value and lastPickerchosen below are stored as plain strings. Whatever reads
            // them compares against these exact spellings.
            cvConfig.put("LastActivityStartMyDay", "myWork");
            cvConfig.put("NumberOfStarts", 0);
            cvConfig.put("DateLastTasklistUpdate", "2010-01-01 00:00:00");
            cvConfig.put("GoalFinderDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("myProjectsDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("mySpareTimeDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("BulletsDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("ConceptsDateLastStarted", "2010-01-01 00:00:00");
            cvConfig.put("myFocusDateLastStarted", "2010-01-01 00:00:00");

            cvConfig.put("lastPickerchosen", "GoalFinder");
            cvConfig.put("lastCleanupAlertShown", "2010-01-01 00:00:00");
            cvConfig.put("lastStartMyDayReminderSet", "2010-01-01 00:00:00");
            cvConfig.put("date", currentDate);
            cvConfig.put("lastCalendarDate", currentDate);
            cvConfig.put("lastGoogleCalendarSync", "2010-01-01 00:00:00");
            cvConfig.put("lastGoogleTaskSync", "2010-01-01 00:00:00");

            cvConfig.put("NrOfCurrTasksDisplayed", "3");

            // The time is stored as "HH:mm" text with no date part.
            cvConfig.put("ReminderTimeForStartMyDay", "07:00");

            // The flags are stored as the text "true", not as an integer, so a reader has to
            // compare strings to test them.
            cvConfig.put("showUserGuide1", "true");
            cvConfig.put("showUserGuide2", "true");
            cvConfig.put("showUserGuide3", "true");
            cvConfig.put("showUserGuide4", "true");
            cvConfig.put("showUserGuide5", "true");
            cvConfig.put("showUserGuide6", "true");
            cvConfig.put("showUserGuide7", "true");
            cvConfig.put("showUserGuide8", "true");
            cvConfig.put("showUserGuide8", "true");
            cvConfig.put("startWeekWith", "Mo");
            cvConfig.put("buyLink1", AppSettings.websiteUrl);
            cvConfig.put("buyLink2", "https://market.android.com/details?id=com.example.egoTimerPlus");
            cvConfig.put("loginEmail", "");

            // This is also the text "true". It is written only here, in the seed that runs when
            // the file is first created.
            cvConfig.put("DataInitNaiveState", "true");

            db.insert("config", null, cvConfig);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables must exist before the seed runs. db.insert returns -1 on failure instead of
            // throwing, so a missing table would silently leave its seed rows out.
            // SQLiteOpenHelper runs onCreate inside a transaction, so an exception thrown here
            // rolls back the whole creation, and onCreate runs again on the next open.
            createTables(db);
            insertInitialData(db);

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // This runs on every open, including straight after onCreate on a new file. Whatever
            // it creates must therefore cope with tables that already exist.
            createProgressTables(db);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a warning is written in this callback. No table is dropped, created or altered
            // here, so rows from the older version stay in place.
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
        }
    }

}
