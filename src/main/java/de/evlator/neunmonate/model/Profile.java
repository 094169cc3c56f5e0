/*
 * Holds the app's one in-memory profile: calendar days in a SparseArray keyed by YYYYMMDD ints,
 * plus global cycle length, menstruation duration and initial menstruation day, loaded from and
 * saved to the private "profile" file as JSON. Lookups create missing days and generated cycle
 * starts on demand, and regenDayType assigns a day type to every day of a cycle from its start,
 * its next start, a 14-day ovulation estimate and the recorded temperatures. Edits go through
 * updateNG and the setMenstruation* methods, and each ends in notifyDataSetChanged, which strips
 * generated starts, drops empty days, clears cached types and tells observers. Profile.initialize
 * must run before the static facade, which throws otherwise, and Profile.save hands a cloned
 * snapshot to a single low-priority background writer.
 */
package de.evlator.neunmonate.model;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.SparseArray;
import android.util.SparseIntArray;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.Application;
import de.evlator.neunmonate.RememberHelper;
import de.evlator.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Static facade over one ProfileData instance plus the background save machinery; every static
 * accessor reaches the data through getInstance.
 */
public final class Profile {

  /**
   * Background writer for ProfileData snapshots. Profile.save either queues a new copy on the
   * running thread or starts a new one, and both aSaveData and Profile.sSaveThread are read and
   * written only while holding the ProfileDataSaveThread class monitor.
   */
  private static class ProfileDataSaveThread extends Thread {
    /**
     * Most recently queued snapshot; putData may replace it while a write is in progress, which
     * makes run loop and write again.
     */
    private ProfileData aSaveData;

    ProfileDataSaveThread() {
      super("Save Profile Thread");
      setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Writes snapshots until no newer one has been queued during the last write. Clearing
     * sSaveThread and leaving inside the lock means a concurrent Profile.save either queues data
     * this loop still picks up or sees no thread and starts a fresh one, so no queued snapshot is
     * lost.
     */
    @Override
    public void run() {
      ProfileData dataToSave;
      final Class<ProfileDataSaveThread> clazz = ProfileDataSaveThread.class;
      do {
        synchronized (clazz) {
          dataToSave = aSaveData;
        }
        // The write happens outside the lock so Profile.save can queue newer data without waiting
        // for disk I/O.
        dataToSave.save();
        synchronized (clazz) {
          // Compared by identity: Profile.save queues a fresh clone each time, so a different
          // reference means a newer snapshot arrived and the loop writes again.
          if (dataToSave == aSaveData) {
            sSaveThread = null;
            break;
          } else if (aSaveData == null) {
            dataToSave.remove();
            sSaveThread = null;
            break;
          }
        }
      } while (true);
    }

    /**
     * Callers must hold the ProfileDataSaveThread class lock, as Profile.save does.
     */
    private void putData(ProfileData data) {
      aSaveData = data;
    }
  }


  /**
   * Profile contents and all cycle calculations; it is cloned only through the copy constructor,
   * so a clone loses empty days and observers.
   */
  public static class ProfileData implements Cloneable {
    /**
     * Used for private file access and the averaging setting; the file-loading constructor stores
     * the application context, fromJSONString the context it is given.
     */
    private Context aContext;
    /**
     * Created on the first registerDataSetObserver, so notifyDataSetChanged notifies nobody until
     * an observer registers.
     */
    private DataSetObservable aObservable;

    /**
     * Key: Date as YYYYMMDD, Value: Wrapper Object
     */
    private SparseArray<CalendarDay> aDays = new SparseArray<CalendarDay>();
    /**
     * Days per cycle, used whenever too few user created starts exist to measure real cycles;
     * clamped to at least 1 on file load and in the setter.
     */
    private int aGlobalCycleLength;
    /**
     * Number of menstruation days assumed when a user created cycle has no recorded end.
     */
    private int aGlobalMenstruationDuration;
    /**
     * YYYYMMDD date of the first cycle start; 0 means none was stored.
     */
    private int aInitialMenstruationDay;

    /**
     * Loads the profile from the private "profile" file. A missing file or any parse failure
     * deletes the file and clears the days, but global values read before the failure are kept;
     * afterwards both lengths are clamped and a missing initial day defaults to today.
     */
    private ProfileData(Context context) {
      aContext = context.getApplicationContext();
      try {
        final FileInputStream input = context.openFileInput("profile");
        final JsonReader json = new JsonReader(new InputStreamReader(input));
        try {
          fromJSON(json);
        } catch (IOException e) {
          try {
            json.close();
          } catch (Throwable ignored) {
          }
          // The reader is closed by hand here because fromJSON, which normally closes it, aborted
          // partway through.
          remove();
          reset();
        }
      } catch (FileNotFoundException e) {
        remove();
        reset();
      } catch (IOException e) {
        remove();
        reset();
      }
      // A new or partial file leaves these at 0; clamping to 1 keeps later cycle arithmetic from
      // working with zero lengths.
      aGlobalCycleLength = Math.max(1, aGlobalCycleLength);
      aGlobalMenstruationDuration = Math.max(1, aGlobalMenstruationDuration);
      // The calendar is trimmed to today before conversion; getCalendarDay also inserts today's
      // entry into aDays and computes its day type as a side effect.
      if (aInitialMenstruationDay == 0) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        aInitialMenstruationDay = getCalendarDay(calendar).getDate();
      }
    }

    /**
     * Parses JSON for fromJSONString; unlike the file constructor it applies no clamping or
     * defaults and lets IOException reach the caller.
     */
    private ProfileData(Context context, JsonReader reader) throws IOException {
      aContext = context;
      fromJSON(reader);
    }

    /**
     * Copy used by clone: only non-empty days are kept, each stored as its own CalendarDay clone
     * in a new map, and the observable stays null.
     */
    private ProfileData(ProfileData data) {
      final int cnt = data.aDays.size();
      for (int i = 0; i < cnt; ++i) {
        final CalendarDay day = data.aDays.valueAt(i);
        if (!day.isEmpty()) {
          aDays.put(day.getDate(), day.clone());
        }
      }
      aContext = data.aContext;
      aGlobalCycleLength = data.aGlobalCycleLength;
      aGlobalMenstruationDuration = data.aGlobalMenstruationDuration;
      aInitialMenstruationDay = data.aInitialMenstruationDay;
    }

    /**
     * Stretches the cycle length stored on the last user created start so the current cycle
     * reaches today. If the start covering today is user created, the new length is the larger of
     * elapsed days plus one and the average; for example 20 days in with an average of 28 gives
     * max(21, 28) = 28, while 35 days in gives 36. Nothing is written when that value already
     * equals the stored length.
     */
    public void updateLastCycleLengthToToday(boolean doSave) {
      if (aDays != null) {
        // Today is looked up through the singleton via Profile.getCalendarDayToday, not through
        // this object's map, and is created there if missing.
        CalendarDay mwToday = Profile.getCalendarDayToday();
        if (mwToday != null) {
          CalendarDay mwAverageCycleLengthToUpdate = getLastMenstruationStart(mwToday);
          if (mwAverageCycleLengthToUpdate != null) {
            boolean isMilestoneSet = mwAverageCycleLengthToUpdate.isUserCreatedData();
            int newCycleLength = -1;
            if (isMilestoneSet) {
              // The elapsed span counts both the start day and today, and the average acts as a
              // floor so an ongoing cycle is never shortened below it.
              newCycleLength = Math.max(mwAverageCycleLengthToUpdate.getDaysDiff(mwToday) + 1, getAverageCycleLength(mwAverageCycleLengthToUpdate, false, 0));
              // Reused as a stop signal: true only when the stored length already matches, so no
              // update happens.
              isMilestoneSet = newCycleLength == mwAverageCycleLengthToUpdate.cycleLength;
            }
            if (!isMilestoneSet) {
              // The write always targets the last user created start, which may differ from the
              // generated start found above.
              mwAverageCycleLengthToUpdate = getLastMenstruationStartUserCreated(mwToday);
              if (mwAverageCycleLengthToUpdate != null) {
                // Still -1 means the start covering today was generated, so the length is elapsed
                // days plus one without the average floor.
                if (newCycleLength == -1) {
                  newCycleLength = mwAverageCycleLengthToUpdate.getDaysDiff(mwToday) + 1;
                }
                // Looked up before the change; the clone is stored only when the updated day no
                // longer equals this earlier lookup.
                final CalendarDay oldDay = aDays.get(mwAverageCycleLengthToUpdate.getDate());
                mwAverageCycleLengthToUpdate.setCycleLength(newCycleLength);
                if (!mwAverageCycleLengthToUpdate.equals(oldDay)) {
                  aDays.put(mwAverageCycleLengthToUpdate.getDate(), mwAverageCycleLengthToUpdate.clone());
                }
                // With doSave false the change stays in memory without notifying observers or
                // writing the file.
                if (doSave) {
                  notifyDataSetChanged();
                  // ProfileData.save writes synchronously on the calling thread, not through the
                  // background writer of Profile.save.
                  save();
                }
              }
            }
          }
        }
      }
    }

    /**
     * Syncs the last user created start's cycle length with the current average;
     * notifyDataSetChanged calls this with false, so only a direct call with true also notifies
     * and writes synchronously.
     */
    public void updateLastUserCreatedCycleLength(boolean doSave) {
      boolean shouldUpdate =
          checkAndUpdateLastUserCreatedCycleLengthIfCycleLengthDiffersFromAverageCycleLength();
      if (shouldUpdate && doSave) {
        notifyDataSetChanged();
        save();
      }
    }

    /**
     * Returns the live map itself, not a copy, and null instead of an empty map.
     */
    public SparseArray<CalendarDay> getDaysNonEmpty() {
      return (aDays != null && aDays.size() > 0 ? aDays : null);
    }

    /**
     * Integer overload that matches the number's decimal text against file names.
     */
    private static int getLastFilenameIdx(Context context, int formatForDirName) {
      return getLastFilenameIdx(context, String.valueOf(formatForDirName));
    }

    /**
     * Scans backup files accepted by DataFilenameFilter whose names contain namePart and returns
     * the highest "(n)" number among them, 0 when a match carries no parentheses, or -1 when none
     * match or the directory can't be listed. For example a plain match plus a "(2)" copy gives 2.
     */
    private static int getLastFilenameIdx(Context context, String namePart) {
      int idx = -1;
      final String path = FileManager.getDataSaveDir(context);
      if (path == null) {
        return idx;
      }
      try {
        File dir = new File(path);
        if (dir.isDirectory()) {
          File[] files = dir.listFiles(new DataFilenameFilter());
          if (files == null) {
            return idx;
          }
          for (File f : files) {
            String file = f.getName();
            if (file.contains(namePart)) {
              final int max2 = file.lastIndexOf("(");
              final int max3 = file.lastIndexOf(")");
              // A plain match counts as index 0, so createDataFileForSave numbers the next copy
              // "(1)".
              if (max2 != -1 && max3 != -1) {
                String temp = file.substring(max2 + 1, max3);
                try {
                  int parsed = Integer.parseInt(temp);
                  idx = Math.max(idx, parsed);
                } catch (NumberFormatException e) {
                  e.printStackTrace();
                }
              } else {
                idx = Math.max(idx, 0);
              }
            }
          }
        }
      } catch (SecurityException e) {
        e.printStackTrace();
      }
      return idx;
    }

    /**
     * Converts the name of a backup file into a readable date and time.
     *
     * @return the readable name or null if the file name has not the expected form
     */
    public static String getHumanReadableFileName(String filename) {
      // After stripping prefix and extension, the first ten characters become the date with
      // underscores turned into dots and characters 11 to 15 become the time with underscores
      // turned into colons, joined by " - ". Anything after character 16, such as a "_(1)"
      // counter, is dropped, so numbered copies show the same readable name.
      String prefix = "Backup_", suffix = SAVE_FILE_EXTENSION;
      if (filename.startsWith(prefix) && filename.endsWith(suffix)) {
        // replace removes every occurrence of the extension and prefix, not only those at the ends
        // of the name.
        String name = filename.replace(SAVE_FILE_EXTENSION, "");
        name = name.replace(prefix, "");
        try {
          String date2 = name.substring(0, 10);// timestamp to human readable date
          date2 = date2.replace("_", ".");// throws StringIndexOutOfBoundsException if the
          // user renamed the file
          String time2 = name.substring(11, 16);
          time2 = time2.replace("_", ":");
          String readableName = date2.concat(" - ").concat(time2);
          return readableName;
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    /**
     * Copies the stored profile into a new backup file in the data save directory.
     */
    public static File createDataFileForSave(Context context) {
      // The timestamp string doubles as the name part for counting existing backups; -1 means none
      // share it and the plain name is used, otherwise the next number is appended, so an existing
      // "(1)" copy makes this one "(2)".
      File currentDataFile = null;
      FileInputStream input = null;
      BufferedOutputStream bufferedOutput = null;
      try {
        input = context.openFileInput("profile");
        final String date =
            CalendarDay.getDateAndTimeStringForBackupFile(System.currentTimeMillis());
        int filesWithCurrentDate = getLastFilenameIdx(context, date);

        if (filesWithCurrentDate == -1) {
          // The directory string is concatenated without a separator, so it must already end with
          // one.
          currentDataFile = new File(FileManager.getDataSaveDir(context) + SAVE_FILE_PREFIX + date +
                  SAVE_FILE_EXTENSION);
        } else {
          filesWithCurrentDate++;
          currentDataFile = new File(FileManager.getDataSaveDir(context) + SAVE_FILE_PREFIX + date +
                  "_(" + filesWithCurrentDate + ")" + SAVE_FILE_EXTENSION);
        }

        FileOutputStream fos = new FileOutputStream(currentDataFile);
        bufferedOutput = new BufferedOutputStream(fos, 2048);
        byte[] buffer = new byte[2048];
        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
          bufferedOutput.write(buffer, 0, bytesRead);
        }
        bufferedOutput.flush();
        bufferedOutput.close();

        // Returning here skips the cleanup below, which runs only after an exception.
        return currentDataFile;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        closeQuietly(input);
        closeQuietly(bufferedOutput);
      }
      // A partially written backup from a failed copy is deleted so no truncated file is left
      // behind.
      if (currentDataFile != null && currentDataFile.exists()) {
        FileManager.deleteRecursive(currentDataFile);
      }
      return null;
    }

    /**
     * Closes without reporting errors, so one failing stream doesn't stop the next from closing.
     */
    private static void closeQuietly(Closeable closeable) {
      if (closeable != null) {
        try {
          closeable.close();
        } catch (IOException ignored) {
        }
      }
    }

    /**
     * Writes the given data to the profile file off the main thread. Called on the main thread it
     * re-posts itself to a new HandlerThread; there the else branch saves and reports the result
     * to the callback on that background thread. Only the file is written; the in-memory singleton
     * is not replaced.
     */
    public static void importProfileData(final ProfileData data, final ISaveProfileDataCallback callback) {
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        final HandlerThread dbImportThread = new HandlerThread("MyThread");
        dbImportThread.start();
        final Looper loop = dbImportThread.getLooper();
        new Handler(loop).post(
            new Runnable() {
              @Override
              public void run() {
                // Now running on the background looper, so this call takes the save branch.
                importProfileData(data, callback);
                // The thread handles just this one task and its looper stops afterwards.
                dbImportThread.quit();
              }
            });
      } else {
        if (callback != null) {
          callback.onProfileDataSave(data.save());
        } else {
          data.save();
        }
      }
    }

    /**
     * Wraps the parsing constructor; the reader is closed by fromJSON when parsing succeeds.
     */
    private static ProfileData fromJSON(Context context, JsonReader reader) throws IOException {
      return new ProfileData(context, reader);
    }

    /**
     * Returns null for null input or when the JSON can't be read as a profile.
     */
    public static ProfileData fromJSONString(Context context, String str) {
      if (str != null) {
        try {
          return fromJSON(context, new JsonReader(new StringReader(str)));
        } catch (IOException e) {
          return null;
        }
      }
      return null;
    }

    /**
     * Delegates to the copy constructor, so empty days are left out of the clone.
     */
    @Override
    public ProfileData clone() {
      return new ProfileData(this);
    }

    /**
     * Compares only the three global settings and ignores the days.
     */
    public boolean equalsLight(Object object) {
      if (object == this) return true;
      if (object instanceof ProfileData) {
        final ProfileData data = (ProfileData) object;
        return (data.aGlobalCycleLength == aGlobalCycleLength &&
                data.aGlobalMenstruationDuration == aGlobalMenstruationDuration &&
                aInitialMenstruationDay == data.aInitialMenstruationDay);
      }
      return false;
    }

    /**
     * Equal when the global settings match and both day maps agree after treating empty days as
     * absent. Both maps are walked in parallel like a merge: a date present on one side only must
     * hold an empty day, and matching dates must satisfy CalendarDay.equals with true.
     */
    @Override
    public boolean equals(Object object) {
      if (object == this) return true;
      if (object instanceof ProfileData) {
        final ProfileData data = (ProfileData) object;
        int cnt = 0, idx = 0, jdx = 0;
        if (data.aGlobalCycleLength != aGlobalCycleLength) {
          return false;
        }
        if (data.aGlobalMenstruationDuration != aGlobalMenstruationDuration) {
          return false;
        }
        if (aInitialMenstruationDay != data.aInitialMenstruationDay) {
          return false;
        }
        // This side has no days, so every day on the other side must be empty.
        if (aDays.size() == 0) {
          for (cnt = data.aDays.size(), idx = 0; idx < cnt; ++idx) {
            if (!data.aDays.valueAt(idx).isEmpty()) {
              return false;
            }
          }
        } else if (data.aDays.size() != 0) {
          int cnt2 = aDays.size();
          int cnt3 = data.aDays.size();
          // SparseArray keeps keys ascending, so advancing the side with the smaller date pairs
          // equal dates; for {1: A, 3: B} against {3: C}, A must be empty and then B is compared
          // with C.
          for (idx = 0, jdx = 0; idx < cnt2 && jdx < cnt3; ) {
            final CalendarDay day1 = aDays.valueAt(idx);
            final CalendarDay day2 = data.aDays.valueAt(jdx);
            if (day1.getDate() < day2.getDate()) {
              if (!day1.isEmpty()) {
                return false;
              }
              // Once one side runs out, the walk stops and the tail loops below check what
              // remains.
              if (++idx < cnt2) {
                continue;
              }
              break;
            } else if (day2.getDate() < day1.getDate()) {
              if (!day2.isEmpty()) {
                return false;
              }
              if (++jdx < cnt3) {
                continue;
              }
              break;
            } else if (!day1.equals(day2, true)) {
              return false;
            } else {
              ++idx;
              ++jdx;
            }
          }
          // Leftover days on either side must all be empty for the maps to count as equal.
          for (; idx < cnt2; ++idx) {
            if (!aDays.valueAt(idx).isEmpty()) {
              return false;
            }
          }
          for (; jdx < cnt3; ++jdx) {
            if (!data.aDays.valueAt(jdx).isEmpty()) {
              return false;
            }
          }
        } else {
          // The other side has no days, so every day here must be empty.
          for (cnt = aDays.size(), idx = 0; idx < cnt; ++idx) {
            if (!aDays.valueAt(idx).isEmpty()) {
              return false;
            }
          }
        }
        return true;
      }
      return false;
    }

    /**
     * Clears only the days; the global settings stay as they are.
     */
    private void reset() {
      aDays.clear();
    }

    /**
     * Normalizes the map after every change, then notifies observers. Generated cycle starts lose
     * their start flag so later lookups rebuild them from user data, empty days are removed, and
     * dayType is cleared on the rest so getCalendarDay regenerates types lazily.
     */
    private void notifyDataSetChanged() {
      // Passing false keeps updateLastUserCreatedCycleLength from calling back into this method.
      updateLastUserCreatedCycleLength(false);
      // Runs backwards so removeAt never shifts an index that has not been visited yet.
      for (int idx = aDays.size() - 1; idx >= 0; --idx) {
        CalendarDay day = aDays.valueAt(idx);
        if (day.isMenstruationCycleStart() && !day.isUserCreatedData()) {
          // drop the generated cycle start flag
          day.flags &= ~CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
        }
        if (day.isEmpty()) {
          aDays.removeAt(idx);
        } else {
          // A null type makes the next getCalendarDay call run regenDayType for this day's cycle.
          day.dayType = null;
        }
      }
      if (aObservable != null) {
        aObservable.notifyChanged();
      }
    }

    /**
     * Creates the observable on first use; the same observer registered twice is passed to
     * DataSetObservable as given.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
      if (aObservable == null) {
        aObservable = new DataSetObservable();
      }
      aObservable.registerObserver(observer);
    }

    /**
     * Does nothing if no observer was ever registered.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
      if (aObservable != null) {
        aObservable.unregisterObserver(observer);
      }
    }

    /**
     * Writes the JSON to "profile.save" first and only after a complete write replaces "profile"
     * with it, so a failed write leaves the previous file untouched. Returns false only when
     * opening or writing the temporary file fails.
     */
    private boolean save() {
      try {
        final FileOutputStream output = aContext.openFileOutput("profile.save", Context.MODE_PRIVATE);
        final JsonWriter json = new JsonWriter(new OutputStreamWriter(output));
        try {
          toJSON(json);
        } catch (IOException e) {
          try {
            json.close();
          } catch (Throwable ignored) {
          }
          // Removes the partial temporary file so it can't be renamed over the good profile later.
          aContext.deleteFile("profile.save");
          return false;
        }
      } catch (IOException e) {
        return false;
      }
      File file = aContext.getFileStreamPath("profile.save");
      if (file != null) {
        // The old file is deleted and the finished temporary file renamed into its place.
        aContext.deleteFile("profile");
        file.renameTo(aContext.getFileStreamPath("profile"));
      }
      return true;
    }

    /**
     * Emits "d" as an array of day objects, "l" the cycle length, "m" the menstruation duration
     * and "q" the initial day, leaving out zero values. The writer is closed at the end, so
     * callers can't write to it afterwards.
     */
    private void toJSON(JsonWriter writer) throws IOException {
      // YYYYMMDD ints order the same way as the dates they hold, which lets a plain integer
      // comparison skip later days.
      final int today =
          CalendarDay.toDate(Calendar.getInstance());

      writer.beginObject();
      if (aDays.size() > 0) {
        writer.name("d").beginArray();
        for (int i = 0, cnt = aDays.size(); i < cnt; ++i) {
          final CalendarDay day = aDays.valueAt(i);
          // Days after today, such as generated future cycle starts, are not persisted; lookups
          // after loading generate them again.
          if (day.getDate() <= today) {// ignore all future data by calendar
            if (!day.isEmpty()) {
              aDays.valueAt(i).toJSON(writer);
            }
          }
        }
        writer.endArray();
      }
      if (aGlobalCycleLength != 0) {
        writer.name("l").value(aGlobalCycleLength);
      }
      if (aGlobalMenstruationDuration != 0) {
        writer.name("m").value(aGlobalMenstruationDuration);
      }
      if (aInitialMenstruationDay != 0) {
        writer.name("q").value(aInitialMenstruationDay);
      }
      writer.endObject();
      writer.close();
    }

    /**
     * Reads the keys written by toJSON and skips unknown ones; each day is stored under its own
     * date, so a repeated date keeps the last occurrence. The reader is closed on success.
     */
    private void fromJSON(JsonReader reader) throws IOException {
      reader.beginObject();
      // Loops while field names follow, stopping at the object's closing brace.
      while (reader.peek() == JsonToken.NAME) {
        final String name = reader.nextName();
        if ("d".equals(name)) {
          CalendarDay day;
          reader.beginArray();
          while (reader.peek() != JsonToken.END_ARRAY) {
            day = CalendarDay.fromJSON(reader);
            aDays.put(day.getDate(), day);
          }
          reader.endArray();
        } else if ("l".equals(name)) {
          aGlobalCycleLength = reader.nextInt();
        } else if ("m".equals(name)) {
          aGlobalMenstruationDuration = reader.nextInt();
        } else if ("q".equals(name)) {
          aInitialMenstruationDay = reader.nextInt();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      reader.close();
    }

    /**
     * Deletes only "profile"; a leftover "profile.save" is not touched.
     */
    private void remove() {
      aContext.deleteFile("profile");
    }

    public int getGlobalCycleLength() {
      return aGlobalCycleLength;
    }

    /**
     * Clamped to at least 1; observers are notified only when the value changes and nothing is
     * saved here.
     */
    public void setGlobalCycleLength(int cycleLength) {
      cycleLength = Math.max(cycleLength, 1);
      if (cycleLength != aGlobalCycleLength) {
        aGlobalCycleLength = cycleLength;
        notifyDataSetChanged();
      }
    }

    /**
     * Converts the Calendar to a YYYYMMDD key and looks it up with type generation.
     */
    public CalendarDay getCalendarDay(Calendar day) {
      return getCalendarDay(CalendarDay.toDate(day));
    }

    /**
     * Public lookups always generate the day type when it is missing.
     */
    public CalendarDay getCalendarDay(int date) {
      return getCalendarDay(date, true);
    }

    /**
     * Returns the stored day, creating and inserting an empty one if missing, so even reading a
     * date adds an entry until notifyDataSetChanged drops it. getLastMenstruationStart passes
     * false so creating generated starts doesn't start a type regeneration in the middle of its
     * own search.
     */
    private CalendarDay getCalendarDay(int date, boolean generateTypeIfNeeded) {
      CalendarDay day = aDays.get(date);
      if (day == null) {
        aDays.put(date, day = new CalendarDay(date, null));
      }
      // A null type marks a day whose cycle has not been computed since the last
      // notifyDataSetChanged.
      if (generateTypeIfNeeded && day.dayType == null) {
        regenDayType(day);
      }
      return day;
    }

    /**
     * When the day's cycle begins with a user created start, counts stored days in that cycle
     * whose getTemperature is non-zero and reports the start to
     * Application.trackCycleWithTemperature at the ninth such day. The scan begins at the start's
     * index, and days with the ignore-temperature flag are counted as well.
     */
    void checkForUserInputTemperature(CalendarDay day) {
      CalendarDay s = getLastMenstruationStart(day);

      if (s == null) {
        Log.w(this, "Cannot find cycle start");
        return;
      }
      if (s.isUserCreatedData()) {
        int count = 0;
        // Maps with nine or fewer entries are skipped outright.
        if (aDays == null || aDays.size() <= 9) {
          return;
        }

        int indexOfKey = aDays.indexOfKey(s.getDate());

        if (indexOfKey >= 0) {
          for (int i = indexOfKey, cnt = aDays.size(); i < cnt; i++) {
            CalendarDay cycleDay = aDays.valueAt(i);
            // stop at the start of the next cycle
            if (cycleDay.isMenstruationCycleStart() && cycleDay.getDate() != s.getDate()) {
              return;
            }
            if (cycleDay.getTemperature() != 0) {
              // The ninth measured day triggers tracking and ends the scan, so tracking happens at
              // most once per call.
              if (++count >= 9) {
                Application.trackCycleWithTemperature(aContext, s.getDate());

                break;
              }
            }
          }
        }
      }
    }

    /**
     * Recomputes the type of every stored day and then removes any entries the regeneration added,
     * leaving the same key set as before. Keys are snapshotted first because regenDayType inserts
     * days and shifts SparseArray indices.
     */
    public void debugRegenAllDayTypes() {
      if (aDays.size() > 0) {
        ArrayList<Integer> temp = new ArrayList<Integer>(aDays.size());
        int x;
        for (x = 0; x < aDays.size(); x++) {
          temp.add(aDays.keyAt(x));
        }

        ArrayList<Integer> list = new ArrayList<Integer>();
        list.addAll(temp);
        for (Integer i : list) {
          CalendarDay d = aDays.get(i.intValue());
          if (d != null) {
            regenDayType(d);
          }
        }

        // remove the days created while regenerating
        list.clear();
        for (x = 0; x < aDays.size(); x++) {
          int dx = aDays.keyAt(x);
          if (!temp.contains(dx)) {
            list.add(dx);
          }
        }

        if (list.size() > 0) {
          for (Integer i : list) {
            aDays.remove(i.intValue());
          }
        }
      }
    }

    /**
     * Computes types for the whole cycle containing day, not just day itself. It picks the cycle
     * length (distance to the next user created start, else the start's stored length, else the
     * average) and writes it onto s. It then takes menstruation days from a recorded end or the
     * global duration, places ovulation 14 days before the next start, types every date from s to
     * the day before the next start, and finally searches recorded temperatures for a rise.
     */
    private void regenDayType(CalendarDay day) {
      CalendarDay s = getLastMenstruationStart(day);
      if (s == null) {
        return;
      }
      int cycleLength = aGlobalCycleLength;
      boolean isPreviousMilestoneSet = false;
      if (s.isUserCreatedData()) {
        CalendarDay m = getNextMenstruationStartUserCreated(day);
        if (m != null) {
          // A following user created start fixes the length exactly, and it is stored on s.
          cycleLength = s.getDaysDiff(m);
          s.cycleLength = cycleLength;
          isPreviousMilestoneSet = true;
        } else if (s.cycleLength > 0) {
          cycleLength = s.cycleLength;
          isPreviousMilestoneSet = true;
        }
      }
      if (!isPreviousMilestoneSet) {
        cycleLength = getAverageCycleLength(s, false, 0);
        s.cycleLength = cycleLength;
      }

      // The next start may be generated and inserted by getNextMenstruationStart when no stored
      // one exists.
      CalendarDay nextCycle = getNextMenstruationStart(s);
      if (nextCycle == null) {
        return;
      }
      CalendarDay end = null;
      if (s.isUserCreatedData()) {
        // A recorded end is searched only for user created starts, because
        // findFirstMenstruationEndOfCycleFromDay returns null for generated cycles anyway.
        end = findFirstMenstruationEndOfCycleFromDay(day);
      }
      // With no recorded end and a duration of 5, menstruation covers s through s + 4; with a
      // recorded end it runs through that end.
      int mDays = end != null ? s.getDaysDiff(end) + 1 : aGlobalMenstruationDuration;
      // sSinceToday holds the date of the last menstruation day.
      int sSinceToday = end != null ? end.getDate() : CalendarDay.addDays(s.getDate(), mDays - 1);
      int oDate = getCalculatedOvulationDay(s, nextCycle);
      // Since oDate lies 14 days before the next start, this is always 13. For a 28-day cycle that
      // gives ovulation at s + 14, FertileGirl at s + 10 and s + 11, Fertile at s + 12 and s + 15,
      // FertileHigh at s + 13, Nidation at s + 19, BloodTest at s + 25 and UrineTest at s + 27,
      // the day before the next start.
      int possibleDaysBeforeNextCycle = -nextCycle.getDaysDiff(oDate) - 1;
      int idx = CalendarDay.addDays(oDate, -4), avg_mc_girl =
          CalendarDay.addDays(oDate, -3), li_mc = CalendarDay.addDays(oDate, -2), re_mc =
          CalendarDay.addDays(oDate, -1), after_mc = CalendarDay.addDays(oDate, 1),
          nidation = CalendarDay.addDays(oDate, 5),
          blood_test = CalendarDay.addDays(oDate, possibleDaysBeforeNextCycle - 2),
          urine_test = CalendarDay.addDays(oDate, possibleDaysBeforeNextCycle);

      // Shared static scratch array keyed by day offset from s with temperature values; it is
      // emptied at the end of each run so no offsets carry over.
      int i = s.getDate();
      SparseIntArray aUserInputTemperatures = sTmpArray;
      for (; i < nextCycle.getDate(); i = CalendarDay.addDays(i, 1)) {
        // Missing days are created so every date of the cycle ends up with a type.
        CalendarDay cycleDay = aDays.get(i);
        if (cycleDay == null) {
          aDays.put(i, cycleDay = new CalendarDay(i, null));
        } else {
          if (cycleDay.temperature != 0) {
            // temperatures flagged with 0x20 are left out of the curve
            if ((cycleDay.flags & CalendarDay.FLAG_IGNORE_TEMPERATURE) == 0) {
              // Keys are offsets from s in days, so the rise search below works on day distances.
              aUserInputTemperatures
                  .put(s.getDaysDiff(cycleDay.date), cycleDay.temperature);
            }
            cycleDay.coverLineTemperature = 0;
          }
          // clear the line flags of the previous calculation
          cycleDay.flags &= 0xfffffff;
        }
        // Every day in the cycle carries the cycle length used for its types; this runs after the
        // top four flag bits were cleared to keep only the low 28.
        cycleDay.cycleLength = cycleLength;
        // These bounds equal MIN_CYCLE_LENGTH_TO_CALCULATE and MAX_CYCLE_LENGTH_TO_CALCULATE;
        // outside them only menstruation and FertileLow are assigned and the ovulation window is
        // skipped.
        if (cycleLength > 45 || cycleLength < 20) {
          // Only use end
          if (i <= sSinceToday) {
            cycleDay.dayType = CalendarDayType.Menstruation;
          } else {
            cycleDay.dayType = CalendarDayType.FertileLow;
            cycleDay.flags |= 0x10000000;
          }
          continue;
        }
        // Menstruation is checked first, so a long menstruation overrides any window date it
        // overlaps.
        if (i <= sSinceToday) {
          cycleDay.dayType = CalendarDayType.Menstruation;
        } else if (i == oDate) {
          cycleDay.dayType = CalendarDayType.Ovulation;
        } else if (i == idx || i == avg_mc_girl) {
          cycleDay.dayType = CalendarDayType.FertileGirl;
        } else if (i == li_mc || i == after_mc) {
          cycleDay.dayType = CalendarDayType.Fertile;
        } else if (i == re_mc) {
          cycleDay.dayType = CalendarDayType.FertileHigh;
        } else if (i == nidation) {
          cycleDay.dayType = CalendarDayType.Nidation;
        } else if (i == blood_test) {
          cycleDay.dayType = CalendarDayType.BloodTest;
        } else if (i == urine_test) {
          cycleDay.dayType = CalendarDayType.UrineTest;
        } else {
          cycleDay.dayType = CalendarDayType.FertileLow;
          cycleDay.flags |= 0x10000000;
        }

        // Days from idx through after_mc get 0x20000000, except re_mc and oDate, which get
        // 0x30000000 instead; this runs only for lengths from 20 to 45.
        if (i != re_mc && i != oDate) {
          if (i >= idx && i <= after_mc) {
            cycleDay.flags |= 0x20000000;
          }
        } else {
          cycleDay.flags |= 0x30000000;
        }
      }

      // Search the temperature rise: a measurement above the highest of the six days
      // before it, confirmed by the following measurements
      int x = aUserInputTemperatures.size() - 2;
      // x is two below the measurement count so index + 1 and index + 2 always exist; x of at
      // least 6 needs eight or more measurements.
      if (x >= 6) {
        for (int index = 5; index < x; index++) {
          int key = aUserInputTemperatures.keyAt(index);
          int windowStart = key - 6;
          // The five measurements before this one must fall within the six days before it,
          // otherwise this candidate is skipped.
          if (aUserInputTemperatures.keyAt(index - 5) < windowStart) {
            continue;
          }
          int nextKeyLimit = key + 3;
          // The next two measurements must come within two days after the candidate.
          if (aUserInputTemperatures.keyAt(index + 1) >= nextKeyLimit
              || aUserInputTemperatures.keyAt(index + 2) >= nextKeyLimit) {
            continue;
          }
          int countLower = 0;
          // countLower ends as the highest value among earlier measurements taken within the six
          // days before key.
          for (int y = index - 1; y >= 0 && aUserInputTemperatures.keyAt(y) >= windowStart; y--) {
            if (aUserInputTemperatures.valueAt(y) > countLower) {
              countLower = aUserInputTemperatures.valueAt(y);
            }
          }
          int value = aUserInputTemperatures.valueAt(index);
          if (value <= countLower) {
            continue;
          }
          int value1 = aUserInputTemperatures.valueAt(index + 1);
          int value2 = aUserInputTemperatures.valueAt(index + 2);
          // When one of the two following values is not above that maximum, a third measurement at
          // index + 3 is consulted when the index checks allow it; it must lie within three days
          // of key and be at least 20 above the maximum.
          if (value1 <= countLower || value2 <= countLower) {
            if (value1 <= countLower && value2 <= countLower) {
              continue;
            }
            int index3 = index + 3;
            if (index3 == x || aUserInputTemperatures.size() - 1 < index3) {
              continue;
            }
            if (aUserInputTemperatures.keyAt(index3) >= key + 4
                || aUserInputTemperatures.valueAt(index3) - 20 < countLower) {
              continue;
            }
          }
          // At least one of the three values must exceed the maximum by 20 or more.
          if (value - 20 < countLower && value1 - 20 < countLower && value2 - 20 < countLower) {
            continue;
          }
          // Found
          aDays.get(CalendarDay.addDays(s.getDate(), key)).flags |= 0x80000000;
          // key is at least 5 here, so all three marked dates lie inside the cycle, whose days
          // were all created in the loop above, and get never returns null. The day before the
          // rise carries 0x40000000, its neighbours 0x80000000, and the maximum becomes the
          // start's cover line temperature.
          aDays.get(CalendarDay.addDays(s.getDate(), key - 1)).flags |= 0x40000000;
          aDays.get(CalendarDay.addDays(s.getDate(), key - 2)).flags |= 0x80000000;
          s.coverLineTemperature = countLower;
          break;
        }
      }
      // Leaves the shared scratch array empty for the next regeneration.
      aUserInputTemperatures.clear();
    }

    /**
     * Scans stored entries from day's index up to the next start for an ovulation type;
     * indexOfValue matches by reference, so day must be the stored object itself.
     */
    private CalendarDay getOvulationDayInCycle(CalendarDay day) {
      CalendarDay nextCycle = getNextMenstruationStart(day);
      if (nextCycle != null) {
        int indexOfKey = aDays.indexOfValue(day);
        int indexOfNextValue = aDays.indexOfValue(nextCycle);
        if (indexOfKey >= 0 && indexOfNextValue >= 0) {
          for (int i = indexOfKey; i < indexOfNextValue; i++) {
            CalendarDay dayInCycle = aDays.valueAt(i);
            if (dayInCycle != null) {
              if (dayInCycle.getDayType() == CalendarDayType.Ovulation) {
                return dayInCycle;
              }
            }
          }
        }
      }
      return null;
    }

    /**
     * Same scan for the 0x40000000 bit, which the temperature search sets on the day before a
     * detected rise.
     */
    private CalendarDay getPossibleOvulationDayFromBasaltCurveInCycle(CalendarDay day) {
      CalendarDay nextCycle = getNextMenstruationStart(day);
      if (nextCycle != null) {
        int indexOfKey = aDays.indexOfValue(day);
        int indexOfNextValue = aDays.indexOfValue(nextCycle);
        if (indexOfKey >= 0 && indexOfNextValue >= 0) {
          for (int i = indexOfKey; i < indexOfNextValue; i++) {
            CalendarDay dayInCycle = aDays.valueAt(i);
            if (dayInCycle != null) {
              if ((dayInCycle.flags & 0x40000000) != 0) {
                return dayInCycle;
              }
            }
          }
        }
      }
      return null;
    }

    /**
     * Places ovulation 14 days before the next start: s + 14 for a 28-day gap, s + 21 for a 35-day
     * gap.
     */
    private int getCalculatedOvulationDay(CalendarDay s, CalendarDay nextCycle) {
      int possibleDays = 14;
      int possibleDaysBeforeNextCycle = s.getDaysDiff(nextCycle) - possibleDays;
      return CalendarDay.addDays(s.getDate(), possibleDaysBeforeNextCycle);
    }

    /**
     * A flagged day is its own cycle start; null stands for today.
     */
    public CalendarDay getLastMenstruationStart(CalendarDay day) {
      // flag 0x08 marks a cycle start
      return day != null ? ((day.flags & CalendarDay.FLAG_MENSTRUATION_CYCLE_START) != 0 ? day : getLastMenstruationStart(day.getDate()))
          : getLastMenstruationStart(CalendarDay.toDate(null));
    }

    /**
     * Calendar overload that converts to a YYYYMMDD key first.
     */
    public CalendarDay getLastMenstruationStart(Calendar day) {
      return getLastMenstruationStart(CalendarDay.toDate(day));
    }

    /**
     * Finds the cycle start on or before date, creating generated starts as needed. An exact
     * flagged hit wins. Otherwise the last flagged start before date is used, projected forward
     * when no later start exists; if every start lies after date, the earliest one is projected
     * backwards by the global length.
     */
    public CalendarDay getLastMenstruationStart(int date) {
      if (aDays.size() == 0) {
        return null;
      }
      CalendarDay lastDay = aDays.get(date);
      if (lastDay != null && (lastDay.flags & CalendarDay.FLAG_MENSTRUATION_CYCLE_START) != 0) {
        return lastDay;
      }
      lastDay = null;
      int cnt = aDays.size(), idx = 0;
      boolean viewDaysOutsideCycle = false;
      // Stops at the first start after date; finding one means a real later start bounds this
      // cycle, so no projection is needed.
      for (; idx < cnt; ++idx) {
        final CalendarDay day = aDays.valueAt(idx);
        if ((day.flags & CalendarDay.FLAG_MENSTRUATION_CYCLE_START) != 0) {
          if (day.getDate() > date) {
            viewDaysOutsideCycle = true;
            break;
          }
          lastDay = day;
        }
      }
      // if cycle length is set, autogenerate ms
      if (lastDay != null && !viewDaysOutsideCycle) {
        // Steps forward by the start's own length when user created, else the average. With a
        // stored length of 28 and date 40 days after the start, one generated start is made at +28
        // and returned, since the next step lands past date.
        int newStartDate =
            CalendarDay
                .addDays(lastDay.getDate(),
                    lastDay.isUserCreatedData() && lastDay.cycleLength > 0 ? lastDay
                        .cycleLength : getAverageCycleLength(lastDay.getDate(), false, 0));
        while (newStartDate <= date) {
          // Generated starts are created without type generation and given an average length for
          // the following step.
          lastDay = getCalendarDay(newStartDate, false);
          lastDay.flags |= CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
          lastDay.cycleLength = getAverageCycleLength(lastDay, false, 0);
          newStartDate = CalendarDay.addDays(newStartDate, lastDay.cycleLength);
        }
      }
      if (lastDay != null) {
        return lastDay;
      }
      // Reached only when every start lies after date: the earliest start anchors a backwards
      // projection.
      for (idx = 0; idx < cnt; ++idx) {
        final CalendarDay day = aDays.valueAt(idx);
        if ((day.flags & CalendarDay.FLAG_MENSTRUATION_CYCLE_START) != 0) {
          lastDay = day;
          break;
        }
      }
      if (lastDay == null) {
        return null;
      }

      // daysDiff is negative here, since date lies before the earliest start.
      int daysDiff = lastDay.getDaysDiff(date);
      if (aGlobalCycleLength <= 0) {
        return null;
      } else {
        if (daysDiff >= 0 && daysDiff < aGlobalCycleLength) {
          return lastDay;
        } else {

          // With a global length of 28 and date 30 days before the first start: -30 % 28 = -2, (28
          // - 2) % 28 = 26, so difference = -56 and the returned start lies 56 days before the
          // first one, covering date.
          int difference =
              daysDiff - (daysDiff > 0 ? daysDiff % aGlobalCycleLength : (aGlobalCycleLength
                  + daysDiff % aGlobalCycleLength) % aGlobalCycleLength);
          int newS = CalendarDay.addDays(lastDay.getDate(), difference);
          CalendarDay s2 = aDays.get(newS);
          if (s2 == null) {
            aDays.put(newS, s2 = new CalendarDay(newS, null));
            s2.flags |= CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
            s2.cycleLength = aGlobalCycleLength;
          }
          // newS becomes an offset from the first known start, and the loop below fills the starts
          // between s2 and it; in the example one more start is created 28 days before the first
          // known start.
          newS = difference + aGlobalCycleLength;

          // generate the cycle starts between the found start and the first known one
          int cycle_end = CalendarDay.addDays(s2.getDate(), aGlobalCycleLength);
          for (; newS < 0; newS += aGlobalCycleLength) {
            CalendarDay generatedStart = aDays.get(cycle_end);
            if (generatedStart == null) {
              aDays.put(cycle_end, generatedStart = new CalendarDay(cycle_end, null));
            }
            generatedStart.flags |= CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
            generatedStart.cycleLength = aGlobalCycleLength;
            cycle_end = CalendarDay.addDays(generatedStart.getDate(), aGlobalCycleLength);
          }
          return s2;
        }
      }
    }

    /**
     * Day itself counts when it already carries both start bits; null stands for today.
     */
    public CalendarDay getLastMenstruationStartUserCreated(CalendarDay day) {
      // flags 0x88 mark a user created cycle start
      return day != null ? ((day.flags & 0x88) == 0x88
              ? day : getLastMenstruationStartUserCreated(day.getDate()))
          : getLastMenstruationStartUserCreated(CalendarDay.toDate(null));
    }

    public CalendarDay getLastMenstruationStartUserCreated(Calendar day) {
      return getLastMenstruationStartUserCreated(CalendarDay.toDate(day));
    }

    /**
     * Last day on or before date carrying both bits of 0x88, or null; unlike
     * getLastMenstruationStart it never projects or inserts days.
     */
    public CalendarDay getLastMenstruationStartUserCreated(int date) {
      if (aDays.size() == 0) {
        return null;
      }
      CalendarDay lastDay = aDays.get(date);
      if (lastDay != null && (lastDay.flags & 0x88) == 0x88) {
        return lastDay;
      }
      lastDay = null;
      for (int i = 0, x = aDays.size(); i < x; i++) {
        final CalendarDay day = aDays.valueAt(i);
        if ((day.flags & 0x88) == 0x88) {
          if (day.getDate() > date) {
            break;
          }
          lastDay = day;
        }
      }
      return lastDay;
    }

    public CalendarDay getNextMenstruationStartUserCreated(Calendar day) {
      return getNextMenstruationStartUserCreated(CalendarDay.toDate(day));
    }

    /**
     * Null stands for today.
     */
    CalendarDay getNextMenstruationStartUserCreated(CalendarDay day) {
      return getNextMenstruationStartUserCreated(day != null ? day.getDate() : CalendarDay
          .toDate(null));
    }

    /**
     * First user created start strictly after date, or null; nothing is generated.
     */
    CalendarDay getNextMenstruationStartUserCreated(int date) {
      CalendarDay nextUserInputDay = null;
      for (int i = 0, x = aDays.size(); i < x; i++) {
        final CalendarDay day = aDays.valueAt(i);
        if (day.getDate() > date && (day.flags & 0x88) == 0x88) {
          nextUserInputDay = day;
          break;
        }
      }
      return nextUserInputDay;
    }

    /**
     * Despite its name this returns the next cycle start after the given day, generated if needed.
     */
    public CalendarDay getNextMenstruation(Calendar day) {
      return getNextMenstruationStart(CalendarDay.toDate(day));
    }

    /**
     * Null stands for today.
     */
    CalendarDay getNextMenstruationStart(CalendarDay day) {
      return getNextMenstruationStart(day != null ? day.getDate() : CalendarDay.toDate(null));
    }

    /**
     * Returns the first flagged start strictly after date. Without one it derives the next start
     * from the last start plus its own length, or the global length when that is 0, flags it,
     * gives it an average length and stores it. For example a last start with length 0 and a
     * global length of 28 yields a start 28 days later.
     */
    CalendarDay getNextMenstruationStart(int date) {
      int i = 0, x = aDays.size();
      CalendarDay day = null;
      for (; i < x; i++) {
        day = aDays.valueAt(i);
        if (day.getDate() > date && (day.flags & CalendarDay.FLAG_MENSTRUATION_CYCLE_START) != 0) {
          break;
        }
        day = null;
      }
      if (day == null) {
        CalendarDay lastStart = getLastMenstruationStart(date);
        if (lastStart == null) {
          return null;
        }
        day =
            aDays.get(CalendarDay.addDays(lastStart.getDate(),
                lastStart.getCycleLength() != 0 ? lastStart.getCycleLength() : getGlobalCycleLength()));
        if (day == null) {
          day =
              new CalendarDay(CalendarDay.addDays(lastStart.getDate(), lastStart.getCycleLength() != 0 ? lastStart
                  .getCycleLength() : getGlobalCycleLength()), null);
        }
        day.flags |= CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
        day.cycleLength = getAverageCycleLength(day, false, 0);
        aDays.put(day.getDate(), day);
      }
      return day;
    }

    /**
     * Both dates must be stored keys, otherwise null; the end date itself is excluded from the
     * search.
     */
    public CalendarDay findFirstMenstruationEndBetweenDays(int start, int end) {
      int x = aDays.indexOfKey(start), cnt = aDays.indexOfKey(end);
      if (cnt >= 0 && x >= 0) {
        for (; x < cnt; ++x) {
          CalendarDay endInCycle = aDays.valueAt(x);
          if (endInCycle != null) {
            if (endInCycle.isMenstruationCycleEnd()) {
              return endInCycle;
            }
          }
        }
      }
      return null;
    }

    /**
     * Both arguments must be non-null, since their dates are read directly.
     */
    public CalendarDay findFirstMenstruationEndBetweenDays(CalendarDay start, CalendarDay end) {
      return findFirstMenstruationEndBetweenDays(start.getDate(), end.getDate());
    }

    /**
     * Returns the first end between the day's cycle start and the next start, but only when that
     * cycle start is the very object returned as the last user created start; generated cycles
     * yield null.
     */
    public CalendarDay findFirstMenstruationEndOfCycleFromDay(CalendarDay day) {
      CalendarDay previousUserSpecifiedMenstruationStart = getLastMenstruationStartUserCreated(day);
      CalendarDay cycleStatInThisCycleDay = getLastMenstruationStart(day);
      if (cycleStatInThisCycleDay != null
          && cycleStatInThisCycleDay == previousUserSpecifiedMenstruationStart) {
        CalendarDay nextMenstruationStart = getNextMenstruationStart(day);
        if (nextMenstruationStart != null) {
          CalendarDay firstMenstruationEnd =
              findFirstMenstruationEndBetweenDays(previousUserSpecifiedMenstruationStart,
                  nextMenstruationStart);
          return firstMenstruationEnd;
        }
      }
      return null;
    }

    /**
     * Averages the cycles before the last user created start up to today, ignoring whether
     * averaging is enabled; falls back to the global length when no days or no such start exist.
     */
    int getCurrentAverageCycleLength() {
      int averageCycleLength = aGlobalCycleLength;
      if (aDays != null && aDays.size() > 0) {
        // The round trip through YYYYMMDD gives today's date without a time part.
        Calendar currentDay =
            CalendarDay.toCalendar(CalendarDay.toDate(System.currentTimeMillis()), null);
        CalendarDay lastMs = getLastMenstruationStartUserCreated(currentDay);
        if (lastMs != null) {
          averageCycleLength = getAverageCycleLength(lastMs, false, 0, true);
        }
      }
      return averageCycleLength;
    }

    /**
     * True when a pregnancy mark exists on or before day and no user created start follows it; a
     * start on the same date as the mark still counts as pregnant.
     */
    public boolean isPregnantOnDay(CalendarDay day) {
      CalendarDay lastPregnancy = getLastPregnancy(day);
      if (lastPregnancy != null) {
        CalendarDay lastUserInputDay = getLastMenstruationStartUserCreated(day);
        if (lastUserInputDay != null) {
          if (lastUserInputDay.getDate() <= lastPregnancy.getDate()) {
            return true;
          } else {
            return false;
          }
        } else {
          // No User Input found
          return true;
        }
      }
      return false;
    }

    /**
     * Days from the last user created start to date, so a start five days earlier gives 5; -1 when
     * no such start exists.
     */
    int getDaysSinceLastCycleStartUserCreated(int date) {
      CalendarDay time =
          getLastMenstruationStartUserCreated(date);
      if (time != null) {
        int diff = time.getDaysDiff(date);
        return diff;
      }
      return -1;
    }

    /**
     * Returns the 1-based cycle day, or -1 when pregnant, when no start is found, or when the
     * cycle has run far too long. Some lookups go through Profile.getInstance() rather than this
     * object.
     */
    int calcCycleDayAndTakeOverdueIntoAccount(CalendarDay currentDay, boolean countOverDueDays) {
      int count = -1;
      if (!isPregnantOnDay(currentDay)) {
        CalendarDay lastMenstruation =
            getLastMenstruationStart(currentDay.getDate());
        if (lastMenstruation != null) {
          int today = CalendarDay.toDate(System.currentTimeMillis());
          int cd = Profile.getInstance().getDaysSinceLastCycleStartUserCreated(currentDay.getDate());

          // cd below 0 means no user created start precedes the day, so counting starts at the
          // generated start.
          if (cd >= 0) {
            final int averageCycleLength = Profile.getInstance().getCurrentAverageCycleLength();
            final int cDToday = Profile.getInstance().getDaysSinceLastCycleStartUserCreated(today);
            // Set when today is at least two average cycles past the last user created start.
            boolean longTimeSinceLastCycleStart =
                (cDToday >= 0 && cDToday >= averageCycleLength * 2);
            // Both remaining tests reduce to cd below three averages; with an average of 28, a day
            // 84 or more days after the start yields -1 once today is 56 or more days past it.
            if (!longTimeSinceLastCycleStart
                || (cd - averageCycleLength) < averageCycleLength * 2
                || (cd < averageCycleLength * 3)) {
              // Future days in a generated cycle, when overdue days are counted, are numbered as
              // days after today, or after the generated start when that start is still ahead.
              if (today < currentDay.getDate() && !lastMenstruation.isUserCreatedData()
                  && countOverDueDays) {
                if (lastMenstruation.getDate() > today) {
                  count = -currentDay.getDaysDiff(lastMenstruation) + 1;
                } else {
                  count = -currentDay.getDaysDiff(today);
                }
              } else {
                // Otherwise the day is numbered from the last user created start, with the start
                // itself as day 1.
                count = cd + 1;
              }
            }
          } else {
            count = -currentDay.getDaysDiff(lastMenstruation) + 1;
          }
        }
      }
      return count;
    }

    /**
     * Re-normalizes the days so types are recomputed with the new settings, and notifies
     * observers.
     */
    void settingsChanged() {
      notifyDataSetChanged();
    }

    public CalendarDay getPreviousDayWithTemperature(Calendar day) {
      return getPreviousDayWithTemperature(CalendarDay.toDate(day));
    }

    public CalendarDay getPreviousDayWithTemperature(CalendarDay day) {
      return getPreviousDayWithTemperature(day.getDate());
    }

    /**
     * Last stored day before date with a non-zero temperature field; the ignore flag is not
     * considered.
     */
    public CalendarDay getPreviousDayWithTemperature(int date) {
      int x = aDays.size();
      CalendarDay found = null;
      for (int i = 0; i < x; i++) {
        CalendarDay d = aDays.valueAt(i);
        if (d.getDate() >= date) {
          break;
        }
        if (d.temperature != 0) {
          found = d;
        }
      }
      return found;
    }

    public CalendarDay getNextDayWithTemperature(Calendar day) {
      return getNextDayWithTemperature(CalendarDay.toDate(day));
    }

    public CalendarDay getNextDayWithTemperature(CalendarDay day) {
      return getNextDayWithTemperature(day.getDate());
    }

    /**
     * First stored day strictly after date with a non-zero temperature field, or null.
     */
    public CalendarDay getNextDayWithTemperature(int date) {
      int i = 0, x = aDays.size();
      CalendarDay day = null;
      for (; i < x; i++) {
        day = aDays.valueAt(i);
        if (day.getDate() > date && day.temperature != 0) {
          break;
        }
        day = null;
      }
      return day;
    }

    int getInitialMenstruationDayDate() {
      return aInitialMenstruationDay;
    }

    /**
     * Replaces the whole profile history with a single user created start on date carrying the
     * global length; temperatures and pregnancy marks are discarded. The two loops then walk
     * generated starts back until one lies before minDate and forward past today, inserting a
     * start per cycle. Each backward step returns a start before the one it began from, so both
     * loops end.
     */
    void setInitialMenstruationDay(int date) {
      aDays.clear();
      CalendarDay day = null;
      aInitialMenstruationDay = date;
      day = new CalendarDay(aInitialMenstruationDay, null);
      day.cycleLength = aGlobalCycleLength;
      // user created cycle start
      day.flags |= 0x88;
      aDays.put(aInitialMenstruationDay, day);
      // generate the cycle starts back to the minimum date and up to today
      int minDate = 20150101;
      while (day != null && day.getDate() >= minDate) {
        day = getLastMenstruationStart(CalendarDay.addDays(day.getDate(), -1));
      }
      int currentDate = CalendarDay.toDate(null);
      while (day != null && day.getDate() <= currentDate) {
        day = getNextMenstruationStart(day.getDate());
      }
      // Normalizing strips the start flag from every generated start and drops those left empty.
      notifyDataSetChanged();
    }

    /**
     * Kept only for its signature; every call throws.
     */
    @Deprecated
    public void shiftCycleStart(CalendarDay previousDay, CalendarDay currentDay, int updateSince,
                                int updateFrom, int updateTo) {
      throw new UnsupportedOperationException("Method use wrong calculations");
    }

    /**
     * Creates the stored entry first so the toggle below works on an object held in the map.
     */
    void setMenstruationStartOnDay(int date) {
      CalendarDay day = aDays.get(date);
      if (day == null) {
        aDays.put(date, day = new CalendarDay(date, null));
      }
      setMenstruationStartOnDay(day);
    }

    /**
     * Toggles a user created start on the given day. Adding disables neighbouring user starts that
     * are too close, clears every generated start and cached type, gives the new start the
     * distance to the next user start or the average, and resets the previous start's length to
     * reach it. Removing reassigns the start to the initial day when no other user start remains,
     * otherwise recomputes the previous start's length.
     */
    public void setMenstruationStartOnDay(CalendarDay menstruationStart) {
      boolean addCycleStart =
          !menstruationStart.isMenstruationCycleStart() ||
              !menstruationStart.isUserCreatedData();
      Calendar tmp = CalendarDay.toCalendar(menstruationStart.getDate(), null);
      tmp.add(Calendar.DAY_OF_YEAR, -1);
      // prev is the day before the new start, so the previous user start search excludes the day
      // itself.
      int prev = CalendarDay.toDate(tmp);
      CalendarDay previousUserSpecifiedMenstruationStart =
          getLastMenstruationStartUserCreated(
              prev);
      CalendarDay nextUserSpecifiedMenstruationStart =
          getNextMenstruationStartUserCreated(menstruationStart);
      if (addCycleStart) {
        // Set a user created cycle start and update the cycle lengths

        // If there is a cycle start less than 9 days from now => disable it
        if (nextUserSpecifiedMenstruationStart != null) {
          // A next user start closer than 9 days is demoted, so a next start 6 days away stops
          // being a start.
          final int daysToNext = menstruationStart.getDaysDiff(nextUserSpecifiedMenstruationStart);
          if (daysToNext < 9) {
            nextUserSpecifiedMenstruationStart.setMenstruationCycleStart(false);
            nextUserSpecifiedMenstruationStart.setIsUserCreatedData(false);
          }
        }
        if (previousUserSpecifiedMenstruationStart != null) {
          // Positive number of days from the previous user start back to this day.
          final int daysToPrevious =
              -menstruationStart.getDaysDiff(previousUserSpecifiedMenstruationStart);
          // Only allow one cycle start every 7 days
          if (daysToPrevious < 7) {
            previousUserSpecifiedMenstruationStart.setIsUserCreatedData(false);
            previousUserSpecifiedMenstruationStart.setMenstruationCycleStart(false);

            // Also delete menstruation ends between the disabled cycle start
            // and now
            while (true) {
              // Both dates must be stored keys for any end to be found; each found end loses its
              // flag, so the loop terminates.
              CalendarDay previousCycleEnd =
                  findFirstMenstruationEndBetweenDays(
                      previousUserSpecifiedMenstruationStart.getDate(),
                      CalendarDay.toDate(tmp));
              if (previousCycleEnd != null) {
                previousCycleEnd.setIsMenstruationCycleEnd(false);
                previousCycleEnd.dayType = null;
              } else {
                break;
              }
            }
          }
        }
        // Generated starts and all cached types are cleared so later lookups rebuild them from the
        // new set of user starts.
        for (int i = 0; i < aDays.size(); i++) {
          final CalendarDay storedDay = aDays.valueAt(i);
          if (!storedDay.isUserCreatedData()) {
            storedDay.flags &= ~CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
          }
          storedDay.dayType = null;
        }
        // getAverageCycleLength may also correct the stored lengths of user starts it passes
        // through.
        int averageCycleLength = getAverageCycleLength(menstruationStart, false, 0);
        CalendarDay cycleEnd = getNextMenstruationStartUserCreated(menstruationStart);
        int cycleLength = cycleEnd != null ? menstruationStart.getDaysDiff(cycleEnd) : averageCycleLength;

        // Set cycle start
        CalendarDay oldDayMemory = aDays.get(menstruationStart.getDate());
        // When menstruationStart is a separate copy, as in updateNG, the clone below carries these
        // changes into the map; a stored object is changed in place.
        menstruationStart.setMenstruationCycleStart(true);
        menstruationStart.setIsUserCreatedData(true);
        menstruationStart.cycleLength = cycleLength;
        menstruationStart.dayType = null;
        if (!menstruationStart.equals(oldDayMemory)) {
          aDays.put(menstruationStart.getDate(), menstruationStart.clone());
        }
        // Update end of the previous cycle
        CalendarDay previousUserSpecifiedMenstruationStartForTmpDay =
            getLastMenstruationStartUserCreated(
                tmp);
        // The user start before this day now ends where this one begins.
        if (previousUserSpecifiedMenstruationStartForTmpDay != null) {
          previousUserSpecifiedMenstruationStartForTmpDay
              .setCycleLength(previousUserSpecifiedMenstruationStartForTmpDay
                  .getDaysDiff(menstruationStart));
        }
      } else {
        // Delete an existing cycle start

        if (previousUserSpecifiedMenstruationStart == null
            && nextUserSpecifiedMenstruationStart == null) {
          // No more ms available!
          // Force one on initial s
          int initialDate = Profile.getInitialMenstruationDayDate();
          // The initial day's start stays when it is the only user created one.
          if (menstruationStart.getDate() == initialDate) {
            // The initial cycle start can't be removed, one cycle start is mandatory
            return;
          }
          // Ends recorded in this cycle are cleared before the start is removed.
          clearUserCreatedMenstruationEndsForCycleWithDay(menstruationStart);
          CalendarDay oldDayMemory = aDays.get(menstruationStart.getDate());
          menstruationStart.setMenstruationCycleStart(false);
          menstruationStart.setIsUserCreatedData(false);
          menstruationStart.cycleLength = 0;
          menstruationStart.dayType = null;
          if (!menstruationStart.equals(oldDayMemory)) {
            aDays.put(menstruationStart.getDate(), menstruationStart.clone());
          }
          // No other user start exists, so the initial day is not one and this call takes the
          // adding branch.
          setMenstruationStartOnDay(initialDate);

        } else {
          // Simply delete user source from this day and update old and
          // new n cycle length
          clearUserCreatedMenstruationEndsForCycleWithDay(menstruationStart);
          CalendarDay oldDayMemory = aDays.get(menstruationStart.getDate());
          menstruationStart.setMenstruationCycleStart(false);
          menstruationStart.setIsUserCreatedData(false);
          menstruationStart.cycleLength = 0;
          menstruationStart.dayType = null;
          if (!menstruationStart.equals(oldDayMemory)) {
            aDays.put(menstruationStart.getDate(), menstruationStart.clone());
          }
          // Generated starts are cleared so they are rebuilt around the remaining user starts.
          for (int i = 0; i < aDays.size(); i++) {
            final CalendarDay storedDay = aDays.valueAt(i);
            if (!storedDay.isUserCreatedData()) {
              storedDay.flags &= ~CalendarDay.FLAG_MENSTRUATION_CYCLE_START;
            }
          }

          // The previous user start then covers the gap to the following one, or the average when
          // none follows.
          CalendarDay newNextMilestoneCheck = getNextMenstruationStartUserCreated(menstruationStart);
          CalendarDay updatedPreviousMs =
              getLastMenstruationStartUserCreated(menstruationStart);
          if (updatedPreviousMs != null) {
            if (newNextMilestoneCheck != null) {

              updatedPreviousMs.setCycleLength(updatedPreviousMs
                  .getDaysDiff(newNextMilestoneCheck));
            } else {
              updatedPreviousMs.setCycleLength(getAverageCycleLength(updatedPreviousMs, false, 0));
            }

          }
        }
      }
      notifyDataSetChanged();
    }

    /**
     * Toggles a menstruation end on day. An end is added only when a stored user created start
     * lies at or before it, and any other ends of that cycle are cleared first; removal always
     * succeeds. Observers are notified in every case.
     */
    public void setMenstruationEndOnDay(CalendarDay day) {
      if (!day.isMenstruationCycleEnd()) {
        // Add end
        CalendarDay cycleStart = null;
        int index = aDays.indexOfKey(day.getDate());
        if (index < 0) {
          // A clone is inserted so the backwards scan has an index to start from.
          aDays.put(day.getDate(), day.clone());
          index = aDays.indexOfKey(day.getDate());
        }
        // Walks towards earlier dates and stops at the nearest user created start.
        for (int i = index; i >= 0; i--) {
          cycleStart = aDays.valueAt(i);
          if (cycleStart != null) {
            if (cycleStart.isMenstruationCycleStart() && cycleStart.isUserCreatedData()) {
              break;
            } else {
              cycleStart = null;
            }
          }
        }
        if (cycleStart != null) {
          clearUserCreatedMenstruationEndsForCycleWithDay(day);
          CalendarDay oldDayMemory = aDays.get(day.getDate());
          day.setIsMenstruationCycleEnd(true);
          day.dayType = null;
          if (!day.equals(oldDayMemory)) {
            aDays.put(day.getDate(), day.clone());
          }
        }
      } else if (day.isMenstruationCycleEnd()) {
        CalendarDay oldDayMemory = aDays.get(day.getDate());
        day.setIsMenstruationCycleEnd(false);
        day.dayType = null;
        // A day not yet stored is always inserted.
        if (oldDayMemory == null || (!day.equals(oldDayMemory))) {
          aDays.put(day.getDate(), day.clone());
        }
      }
      notifyDataSetChanged();
    }

    /**
     * Each call finds only the first end of the cycle, so it repeats until none remains; it acts
     * only when the day's cycle start is the last user created start.
     */
    private void clearUserCreatedMenstruationEndsForCycleWithDay(CalendarDay day) {
      while (true) {
        CalendarDay firstUserCreatedMenstruationEndOfThisCycle =
            findFirstMenstruationEndOfCycleFromDay(day);
        if (firstUserCreatedMenstruationEndOfThisCycle != null) {
          firstUserCreatedMenstruationEndOfThisCycle.setIsMenstruationCycleEnd(false);
          firstUserCreatedMenstruationEndOfThisCycle.dayType = null;
        } else {
          break;
        }
      }
    }

    /**
     * Stores a copy of day when it differs from the stored one. It then toggles start and end only
     * where the requested state differs from day (a start counts when it is user created), and
     * finally checks the temperature count for tracking.
     */
    public void updateNG(CalendarDay day, boolean isCycleStart, boolean isCycleEnd) {
      // The setters below notify on their own as well, so a change can trigger several
      // notifications.
      boolean changed = false;
      if (!day.equals(aDays.get(day.getDate()))) {
        aDays.put(day.getDate(), day.clone());
        changed = true;
      }
      // Compared with the day as passed, so a flagged but generated start counts as not set.
      if (isCycleStart != (day.isMenstruationCycleStart() && day.isUserCreatedData())) {
        setMenstruationStartOnDay(day);
        changed = true;
      }
      if (isCycleEnd != day.isMenstruationCycleEnd()) {
        setMenstruationEndOnDay(day);
        changed = true;
      }
      if (changed) {
        notifyDataSetChanged();
      }
      // Runs even when nothing changed.
      checkForUserInputTemperature(day);
    }

    /**
     * Kept only for its signature; every call throws.
     */
    @Deprecated
    public void update(CalendarDay day, int updateSince, int updateFrom, int updateTo) {
      throw new UnsupportedOperationException("Method use wrong calculations");
    }

    /**
     * Returns the average length of the last three cycles before the given cycle start.
     */
    private int getAverageCycleLength(CalendarDay currentCycleStart, boolean ignoreUserInput,
                                      int extraDays) {
      // Converts the day to its date and ignores the enabled setting only when asked.
      return getAverageCycleLength(currentCycleStart, ignoreUserInput, extraDays, false);
    }

    private int getAverageCycleLength(CalendarDay currentCycleStart, boolean ignoreUserInput,
                                      int extraDays, boolean ignoreAverageLengthEnabled) {
      return getAverageCycleLength(currentCycleStart.getDate(), ignoreUserInput, extraDays,
          ignoreAverageLengthEnabled);
    }

    /**
     * Returns the average length of the last three cycles before the given date.
     */
    private int getAverageCycleLength(int date, boolean ignoreUserInput, int extraDays) {
      // Date overload that respects the averaging setting.
      return getAverageCycleLength(date, ignoreUserInput, extraDays, false);
    }

    /**
     * Leaves the start day out of the measured gaps.
     */
    private int getAverageCycleLength(int date, boolean ignoreUserInput, int extraDays,
                                     boolean ignoreAverageLengthEnabled) {
      return getAverageCycleLength(date, ignoreUserInput, extraDays,
          ignoreAverageLengthEnabled, false);
    }

    /**
     * Averages up to three gaps between the four nearest user created starts on or before date,
     * filling missing gaps with the global length. Starts at A, A + 30, A + 58 and A + 86 give (28
     * + 28 + 30) / 3 = 28.67, rounded to 29; with just one gap of 30, (30 + 28 + 28) / 3 also
     * gives 29. extraDays is added before dividing, and each gap also rewrites a mismatching
     * stored length on the earlier start.
     */
    private int getAverageCycleLength(int date, boolean ignoreUserInput, int extraDays,
                                     boolean ignoreAverageLengthEnabled, boolean includeStartDay) {
      // With averaging switched off in the settings the global length is returned unchanged.
      if (!ignoreAverageLengthEnabled && !RememberHelper.getAverageCycleLengthEnabled(aContext)) {
        // don't even try to calculate average length if it is disabled
        return aGlobalCycleLength;
      }
      int lastValidAverage = aGlobalCycleLength;
      final int[] aCalculatedCycleLengths = new int[3];
      final CalendarDay[] mwSearchBox = new CalendarDay[4];

      if (aDays.size() > 0) {
        Arrays.fill(aCalculatedCycleLengths, -1);
        final int beforeAge = aDays.keyAt(0);
        final Calendar cal = CalendarDay.toCalendar(date, null);
        int idx = aDays.indexOfKey(date);

        // go back to the nearest stored day
        while (idx < 0 && date >= beforeAge) {
          // Steps back one calendar day at a time until a stored date is reached or the earliest
          // key is passed.
          cal.add(Calendar.DAY_OF_YEAR, -1);
          date = CalendarDay.toDate(cal);
          idx = aDays.indexOfKey(date);
        }

        if (idx >= 0) {
          int found = 0;
          for (int g = idx; g >= 0; --g) {
            CalendarDay day = aDays.valueAt(g);
            // With includeStartDay the first slot takes the nearest stored day whatever its flags;
            // all other slots require both bits of 0x88.
            if (day != null && (includeStartDay && found == 0 || (day.flags & 0x88) == 0x88)) {
              mwSearchBox[found] = day;
              if (++found == 4) {
                break;
              }
            }
          }
        }
        int count = 0;
        for (int tmpIdx = 0; tmpIdx < 3; tmpIdx++) {
          CalendarDay ms = mwSearchBox[tmpIdx];
          if (ms != null && mwSearchBox[tmpIdx + 1] != null) {
            // Slots run from newest to oldest, so the gap is measured from the older start forward
            // and is positive.
            int dayDiff = mwSearchBox[tmpIdx + 1].getDaysDiff(ms);
            aCalculatedCycleLengths[count++] = dayDiff;
            if (!includeStartDay
                && mwSearchBox[tmpIdx + 1].cycleLength != dayDiff) {
              Log.w(this, "Days between ms differs to ms.cl! Update data");
              // The older start's stored length is corrected to the measured gap, a side effect of
              // computing the average.
              aDays.get(mwSearchBox[tmpIdx + 1].getDate()).setCycleLength(dayDiff);
            }
          }
        }

        float averageCycleAgeAcc = 0;
        for (count = 0; count < 3; count++) {
          if (aCalculatedCycleLengths[count] == -1) {
            averageCycleAgeAcc += aGlobalCycleLength;
          } else {
            averageCycleAgeAcc += aCalculatedCycleLengths[count];
          }
        }
        averageCycleAgeAcc += extraDays;
        averageCycleAgeAcc /= 3f;
        return Math.round(averageCycleAgeAcc);
      }
      // An empty map returns the global length.
      return lastValidAverage;
    }

    /**
     * Checks if the cycle length of the last user created cycle start differs from the current
     * average cycle length.<br>
     * If so, the cycle length of the stored day is updated.
     *
     * @return True if the last user created cycle length was updated.<br>
     *         False if not.
     */
    private boolean checkAndUpdateLastUserCreatedCycleLengthIfCycleLengthDiffersFromAverageCycleLength() {
      // Uses the date of today; with averaging disabled the average equals the global length, so
      // the last start's length is reset to it.
      boolean result = false;
      if (aDays != null && aDays.size() > 0) {
        CalendarDay lastMs = getLastMenstruationStartUserCreated(CalendarDay.toDate(System.currentTimeMillis()));
        if (lastMs != null) {
          final int newAverage = getAverageCycleLength(lastMs, false, 0, false);
          if (lastMs.cycleLength != newAverage) {
            CalendarDay day = aDays.get(lastMs.getDate());
            day.setCycleLength(newAverage);
            result = true;
          }
        }
      }
      return result;
    }

    /**
     * Update aDays, global cycle and menstruation length.
     *
     * @param data the data set.
     */
    private void update(ProfileData data) {
      // Takes over the other object's day map by reference rather than copying it, so normalizing
      // here also changes that object's days; context and observers stay with this object.
      if (data == this) {
        return;
      }
      this.aGlobalCycleLength = data.aGlobalCycleLength;
      this.aGlobalMenstruationDuration = data.aGlobalMenstruationDuration;
      this.aInitialMenstruationDay = data.aInitialMenstruationDay;
      this.aDays = data.aDays;
      notifyDataSetChanged();
    }

    public int getGlobalMenstruationDuration() {
      return aGlobalMenstruationDuration;
    }

    /**
     * Clamped to at least 1; notifies only on a real change and does not save.
     */
    public void setGlobalMenstruationDuration(int duration) {
      duration = Math.max(duration, 1);
      if (duration != aGlobalMenstruationDuration) {
        aGlobalMenstruationDuration = duration;
        notifyDataSetChanged();
      }
    }

    /**
     * The day must be non-null, since its date is read directly.
     */
    public CalendarDay getLastPregnancy(CalendarDay day) {
      return getLastPregnancy(day.getDate());
    }

    /**
     * Latest day marked pregnant on or before date, or null; the scan stops at the first later
     * date.
     */
    public CalendarDay getLastPregnancy(int date) {
      if (aDays != null && aDays.size() > 0) {
        final int cnt = aDays.size();
        CalendarDay lastPregnancy = null;
        for (int i = 0; i < cnt; ++i) {
          final CalendarDay day = aDays.valueAt(i);
          if (day != null) {
            if (day.getDate() <= date && day.getPregnant()) {
              lastPregnancy = day;
            } else if (day.getDate() > date) {
              break;
            }
          }
        }
        return lastPregnancy;
      }
      return null;
    }

    /**
     * Adds pregnant days whose dates fall in the inclusive range to the list and returns how many
     * were added.
     */
    public int findPragnanciesBetweenDays(int start, int end, ArrayList<CalendarDay> pregnancies) {
      int cnt2 = 0;
      if (aDays != null && aDays.size() > 0) {
        for (int i = 0, cnt = aDays.size(); i < cnt; ++i) {
          final CalendarDay day = aDays.valueAt(i);
          if (day != null) {
            if (day.getDate() >= start) {
              if (day.getDate() > end) {
                break;
              } else if (day.getPregnant()) {
                ++cnt2;
                pregnancies.add(day);
              }
            }
          }
        }
      }
      return cnt2;
    }

    /**
     * Counts pregnancy marks across the whole map.
     */
    public int getPregnantCount() {
      int pregnancies = 0;
      for (int i = 0, sz = aDays.size(); i < sz; i++) {
        CalendarDay day = aDays.valueAt(i);
        if (day.getPregnant()) {
          pregnancies++;
        }
      }
      return pregnancies;
    }

    /**
     * False when the cycle has a cover line and, from its first possible ovulation day through the
     * first stored day four or more days later, the profile shows a pregnancy on that ovulation
     * day, or a day carries a pregnancy mark or a cycle start. True otherwise, including cycles
     * without a cover line or a following start.
     */
    public boolean canDrawCoverLineForCycleWithDay(CalendarDay day) {
      boolean result = true;
      CalendarDay currentCycleStart = getLastMenstruationStart(day);
      if (currentCycleStart != null && currentCycleStart.getCoverLineTemperature() > 0) {
        CalendarDay nextCycleStart = getNextMenstruationStart(currentCycleStart);
        if (nextCycleStart != null) {
          if (aDays != null && aDays.size() > 0) {
            int currentCycleStartIndex = aDays.indexOfKey(currentCycleStart.getDate());
            if (currentCycleStartIndex >= 0) {
              int possibleOvulationDayIndex = -1;
              Calendar calendar = null;
              CalendarDay calendarDayInCycle = null;
              for (int i = currentCycleStartIndex; i < aDays.size(); i++) {
                calendarDayInCycle = aDays.valueAt(i);
                if (calendarDayInCycle != null) {
                  if (calendarDayInCycle.getDate() >= nextCycleStart.getDate()) {
                    break;
                  }
                  if (possibleOvulationDayIndex < 0) {
                    if (!calendarDayInCycle.isPossibleOvulation()) {
                      continue;
                    }
                    possibleOvulationDayIndex = calendarDayInCycle.getDate();
                    // The pregnancy check goes through the singleton, not through this object.
                    if (Profile.isPregnantOnDay(calendarDayInCycle)) {
                      // We are definitely pregnant here
                      result = false;
                      break;
                    }
                    calendar =
                        CalendarDay.toCalendar(possibleOvulationDayIndex, null);
                    // With a possible ovulation on day P, the check runs through the first stored
                    // day on or after P + 4; that day is tested before the loop stops.
                    calendar.add(Calendar.DAY_OF_YEAR, 4);
                  }
                  // A pregnancy or a new cycle start within four days after the possible
                  // ovulation hides the cover line
                  if (calendarDayInCycle.getPregnant()
                      || calendarDayInCycle.isMenstruationCycleStart()) {
                    result = false;
                    break;
                  }
                  if (calendarDayInCycle.getDate() >= CalendarDay.toDate(calendar)) {
                    break;
                  }
                }
              }
            }
          }
        }
      }
      return result;
    }

    /**
     * @return JSON-String of this profile data.
     */
    public String toJSONString() {
      // Serializes the in-memory profile in the file format, so future days are left out; null on
      // a write error.
      StringWriter str = new StringWriter();
      try {
        final JsonWriter json = new JsonWriter(str);
        toJSON(json);
      } catch (IOException e) {
        return null;
      }
      return str.toString();
    }

    /**
     * Receives ProfileData.save's result on the thread that ran the save.
     */
    public interface ISaveProfileDataCallback {
      void onProfileDataSave(boolean success);
    }

  }

  /**
   * Also recognized by getHumanReadableFileName when parsing backup names.
   */
  public final static String SAVE_FILE_EXTENSION = ".9monate";
  /**
   * Same text as the literal prefix getHumanReadableFileName expects.
   */
  public final static String SAVE_FILE_PREFIX = "Backup_";

  /**
   * Minimum cycle length for app calculations.<br>
   * Given in days.
   */
  private static final int MIN_CYCLE_LENGTH_TO_CALCULATE = 20;
  /**
   * Maximum cycle length for app calculations.<br>
   * Given in days.
   */
  private static final int MAX_CYCLE_LENGTH_TO_CALCULATE = 45;

  /**
   * The singleton, created once by initialize and replaced by reloadProfileData.
   */
  private static ProfileData aInstance;
  /**
   * The running save thread or null; read and written only under the ProfileDataSaveThread class
   * lock.
   */
  private static ProfileDataSaveThread sSaveThread;
  /**
   * Counts Profile.save calls; it is incremented outside the lock.
   */
  private static int sSavedCycle = 0;
  /**
   * Scratch map of temperatures filled and emptied by regenDayType.
   */
  private static SparseIntArray sTmpArray = new SparseIntArray();

  private Profile() {
  }

  /**
   * Does nothing once an instance exists; reloadProfileData forces a fresh load.
   */
  public static void initialize(Context context) {
    if (aInstance == null) {
      aInstance = new ProfileData(context);
    }
  }

  /**
   * Throws IllegalStateException until initialize has run.
   */
  public static ProfileData getInstance() {
    if (aInstance == null) {
      throw new IllegalStateException("not initialized");
    }
    return aInstance;
  }

  /**
   * The snapshot is a fresh ProfileData with its own day map and cloned days, taken on the
   * caller's thread, so later edits don't change what the thread writes.
   */
  public static void save() {
    ++sSavedCycle;
    final Class<ProfileDataSaveThread> clazz = ProfileDataSaveThread.class;
    synchronized (clazz) {
      final ProfileData data = getInstance().clone();
      // A running thread's pending snapshot is replaced, so only the newest queued snapshot is
      // sure to be written.
      if (sSaveThread != null) {
        sSaveThread.putData(data);
      } else {
        (sSaveThread = new ProfileDataSaveThread()).putData(data);
        sSaveThread.start();
      }
    }
  }

  public static void registerDataSetObserver(DataSetObserver observer) {
    getInstance().registerDataSetObserver(observer);
  }

  public static void unregisterDataSetObserver(DataSetObserver observer) {
    getInstance().unregisterDataSetObserver(observer);
  }

  public static int getGlobalCycleLength() {
    return getInstance().getGlobalCycleLength();
  }

  public static void setGlobalCycleLength(int length) {
    getInstance().setGlobalCycleLength(length);
  }

  public static int getGlobalMenstruationDuration() {
    return getInstance().getGlobalMenstruationDuration();
  }

  public static void setGlobalMenstruationDuration(int duration) {
    getInstance().setGlobalMenstruationDuration(duration);
  }

  public static void setInitialMenstruationDayDate(Calendar calendar) {
    getInstance().setInitialMenstruationDay(CalendarDay.toDate(calendar));
  }

  public static int getInitialMenstruationDayDate() {
    return getInstance().getInitialMenstruationDayDate();
  }

  /**
   * Yesterday is today minus one via getCalendarDayBefore(null).
   */
  public static CalendarDay getCalendarDayYesterday() {
    return getCalendarDayBefore(null);
  }

  /**
   * toDate(null) is used throughout as today's date; the day is created in the map if missing.
   */
  public static CalendarDay getCalendarDayToday() {
    return getInstance().getCalendarDay(CalendarDay.toDate(null));
  }

  public static CalendarDay getCalendarDayTomorrow() {
    return getCalendarDayAfter(null);
  }

  public static CalendarDay getCalendarDayAfterTomorrow() {
    return getInstance().getCalendarDay(CalendarDay.addDays(CalendarDay.toDate(null), 2));
  }

  /**
   * Null stands for today; the previous day is created if missing.
   */
  public static CalendarDay getCalendarDayBefore(CalendarDay calendarDay) {
    return getInstance().getCalendarDay(
        CalendarDay.addDays((calendarDay != null ? calendarDay.getDate() : CalendarDay.toDate(null)), -1));
  }

  public static CalendarDay getCalendarDayAfter(CalendarDay calendarDay) {
    return getInstance().getCalendarDay(
        CalendarDay.addDays((calendarDay != null ? calendarDay.getDate() : CalendarDay.toDate(null)), 1));
  }

  public static CalendarDay getCalendarDay(Calendar date) {
    return getInstance().getCalendarDay(date);
  }

  public static CalendarDay getCalendarDay(CalendarDay calendarDay) {
    return getInstance().getCalendarDay(calendarDay.getDate());
  }

  public static CalendarDay getCalendarDay(int date) {
    return getInstance().getCalendarDay(date);
  }

  public static CalendarDay getLastMenstruationStart(CalendarDay day) {
    return getInstance().getLastMenstruationStart(day);
  }

  public static int getCurrentAverageCycleLength() {
    return getInstance().getCurrentAverageCycleLength();
  }

  public static CalendarDay getLastPregnancy(CalendarDay day) {
    return getInstance().getLastPregnancy(day);
  }

  public static CalendarDay getLastPregnancy(int date) {
    return getInstance().getLastPregnancy(date);
  }

  public static CalendarDay getLastMenstruationStartUserCreated(CalendarDay day) {
    return getInstance().getLastMenstruationStartUserCreated(day);
  }

  public static CalendarDay getLastMenstruationStartUserCreated(Calendar calendar) {
    return getInstance().getLastMenstruationStartUserCreated(CalendarDay.toDate(calendar));
  }

  public CalendarDay getLastMenstruationStartUserCreated(int date) {
    return getInstance().getLastMenstruationStartUserCreated(date);
  }

  public static boolean isPregnantOnDay(CalendarDay day) {
    return getInstance().isPregnantOnDay(day);
  }

  public static int getDaysSinceLastCycleStartUserCreated(int date) {
    int result = getInstance().getDaysSinceLastCycleStartUserCreated(date);
    return result;
  }

  /**
   * The flag is passed through as countOverDueDays.
   */
  public static int calcCycleDayAndTakeOverdueIntoAccount(CalendarDay day, boolean useNormalCalcStyle) {
    return getInstance().calcCycleDayAndTakeOverdueIntoAccount(day, useNormalCalcStyle);
  }

  public static boolean canDrawCoverLineForCycleWithDay(CalendarDay cycleDay) {
    return getInstance().canDrawCoverLineForCycleWithDay(cycleDay);
  }

  public static void settingsChanged() {
    getInstance().settingsChanged();
  }

  /**
   * The singleton adopts the given data's day map by reference and notifies its observers.
   */
  public static void update(ProfileData data) {
    getInstance().update(data);
  }

  public static int getPregnantCount() {
    return getInstance().getPregnantCount();
  }

  public static int getSavedCycle() {
    return sSavedCycle;
  }

  /**
   * Reloads the profile data from storage.
   */
  public static void reloadProfileData(Context context) {
    // Observers registered on the old instance stay with it, since the new instance starts without
    // an observable.
    aInstance = new ProfileData(context);
  }
}
