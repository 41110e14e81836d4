/*
 * Holds the app's media list and runs every operation on it. reload() queries images and then
 * videos from MediaStore on the work executor and posts the new list back to the main thread,
 * where rebuild() filters and sorts it into visible; each change ends in refreshEstimate() and the
 * changed callback. Apart from the volatile flags, records and measured, fields are read and
 * written on the main thread, and background jobs hand their results back through main.post. run()
 * encodes, saves and verifies the selected items on a thread of its own and appends a Record for
 * each saved copy; records has its own lock and is stored as JSON in the app's files directory.
 * Deleting originals goes through candidatesForDeletion(), then prepareDelete(), then deleted()
 * once the caller knows the outcome.
 */
package com.welnenex.mediacompressor;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/** 앱의 모든 상태 — 미디어 목록, 보기, 선택, 예상 용량, 압축 실행, 기록과 원본 삭제 */
final class Library{
  /**
   * Labels for the filter index used in rebuild(): 0 keeps every item, 1 keeps only screenshots
   * and 2 keeps only videos.
   */
  static final String[] FILTERS={"전체","스크린샷","영상"};
  /**
   * The projection shared by item() and query(). item() reads these columns by position, so
   * reordering this array changes which field gets which value.
   */
  static final String[] COLUMNS={MediaStore.MediaColumns._ID,MediaStore.MediaColumns.DISPLAY_NAME,MediaStore.MediaColumns.MIME_TYPE,
    MediaStore.MediaColumns.RELATIVE_PATH,MediaStore.MediaColumns.SIZE,MediaStore.MediaColumns.DATE_TAKEN,
    MediaStore.MediaColumns.DATE_MODIFIED,MediaStore.MediaColumns.IS_FAVORITE,MediaStore.MediaColumns.DURATION};

  /**
   * One MediaStore row. id is the row id within its image or video collection, date is in
   * milliseconds, and reload() sets compressed when the id appears in a record.
   */
  static final class Item{
    long id,size,date,duration;Uri uri;String name,mime,path;boolean favorite,video,shot,compressed;
    /** 이 앱이 다루지 않는 파일이면 그 이유, 아니면 null */
    String unsupported(){
      // A null MIME type is treated as empty, so it passes the RAW and GIF checks and only the
      // compressed flag can reject it.
      String m=mime==null?"":mime;
      // This is a substring match, so any type containing dng or raw is rejected, for example
      // image/x-adobe-dng.
      if(m.contains("dng")||m.contains("raw"))return "RAW 사진";
      if(m.equals("image/gif"))return "움직이는 사진";
      // Items already produced by a run, or whose original was compressed, return Engine.ALREADY.
      // Everything else is supported, videos included.
      return compressed?Engine.ALREADY:null;
    }
  }

  /**
   * One saved copy. before and after are the encoded byte sizes, original and output are the
   * MediaStore ids of the source and the new item, and at is the start time of the run, shared by
   * all of that run's records. verified is true when verify() returned no note.
   */
  static final class Record{
    String id,note;long before,after,original,output,date,at;boolean video,verified,deleted;
  }

  final Context ctx;
  final SharedPreferences prefs;
  final Settings settings=new Settings();
  final Handler main=new Handler(Looper.getMainLooper());
  /**
   * Two separate single-thread executors. Loading and deletion checks run in order on work, and
   * the estimate encodes on estimator never queue behind them.
   */
  final ExecutorService work=Executors.newSingleThreadExecutor(),estimator=Executors.newSingleThreadExecutor();
  Runnable changed=()->{};
  /**
   * These flags are written on the main thread and read by the compression thread, which is why
   * they are volatile. foreground gates the loop, cancelRequested stops it and backgroundPaused
   * reports the wait.
   */
  volatile boolean foreground,cancelRequested,backgroundPaused;
  boolean loading,busy,showResults,deleting,estimating,oldestFirst,hideCompressed;
  String message;
  int filter,selectableCount,total,completed;
  List<Item> items=new ArrayList<>(),visible=new ArrayList<>();
  HashSet<Long> selected=new HashSet<>();
  Set<Long> runDone=new HashSet<>();
  List<String> failures=new ArrayList<>();
  final List<Record> records=new ArrayList<>();
  /**
   * currentID is -1 while no item is in progress. runAt is the start time that lastRunRows()
   * matches against.
   */
  long currentID=-1,runAt;
  double itemProgress;
  /**
   * lastSizes holds {before, after} for the last saved item. estimate holds {bytes before,
   * estimated bytes after}, or null when nothing visible is selected.
   */
  long[] lastSizes,estimate;
  /**
   * Estimated seconds left, null until the first item of a run finishes.
   */
  Double remaining;
  volatile Engine engine;
  /**
   * Incremented by every refreshEstimate() call. A background estimate whose number no longer
   * matches stops, and its result is dropped.
   */
  volatile int estimateRequest;
  /** 예상에 쓴 실제 압축 크기: 항목 id@설정 키, 건너뛴 항목은 -1 */
  final Map<String,Long> measured=new ConcurrentHashMap<>();

  /**
   * Settings are loaded first, then the record history that reload() needs in order to flag
   * compressed items.
   */
  Library(Context c){
    ctx=c.getApplicationContext();
    prefs=ctx.getSharedPreferences("app",Context.MODE_PRIVATE);
    settings.load(prefs);
    try{
      JSONArray a=new JSONArray(new String(readAll(recordFile()),"UTF-8"));
      for(int i=0;i<a.length();i++){
        JSONObject o=a.getJSONObject(i);Record r=new Record();
        // note and at are optional in the JSON; a missing at reads as 0. If an entry is malformed
        // the loop stops there and keeps the records read before it.
        r.id=o.getString("id");r.note=o.optString("note",null);r.before=o.getLong("before");r.after=o.getLong("after");
        r.original=o.getLong("original");r.output=o.getLong("output");r.date=o.getLong("date");r.at=o.optLong("at");
        r.video=o.getBoolean("video");r.verified=o.getBoolean("verified");r.deleted=o.getBoolean("deleted");
        records.add(r);
      }
    }catch(Exception ignored){}  //기록 파일이 없거나 깨졌으면 빈 기록
  }

  File recordFile(){return new File(ctx.getFilesDir(),"records.json");}

  /**
   * Takes a snapshot of records under its lock, writes it to records.tmp and renames that over
   * records.json, so the old file is replaced only after the new text is fully written. Any
   * failure is only logged.
   */
  void saveRecords(){
    JSONArray a=new JSONArray();
    try{
      synchronized(records){
        for(Record r:records)a.put(new JSONObject().put("id",r.id).put("note",r.note).put("before",r.before).put("after",r.after)
          .put("original",r.original).put("output",r.output).put("date",r.date).put("at",r.at)
          .put("video",r.video).put("verified",r.verified).put("deleted",r.deleted));
      }
      File tmp=new File(ctx.getFilesDir(),"records.tmp");
      try(FileOutputStream out=new FileOutputStream(tmp)){out.write(a.toString().getBytes("UTF-8"));}
      if(!tmp.renameTo(recordFile()))throw new IOException("rename");
    }catch(Exception e){Diag.log(ctx,"기록 저장 실패 · "+e);}
  }

  /**
   * Saving settings re-runs the estimate, because measured sizes are keyed by the settings.
   */
  void saveSettings(){settings.save(prefs);refreshEstimate();changed.run();}

  static byte[] readAll(File f)throws IOException{return Files.readAllBytes(f.toPath());}

  /* ---------- 불러오기 ---------- */

  static Uri collection(boolean video){return video?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI;}

  /**
   * Reads the cursor by column position, in the order given in COLUMNS.
   */
  static Item item(Cursor c,boolean video){
    Item it=new Item();
    it.id=c.getLong(0);it.video=video;
    it.uri=ContentUris.withAppendedId(collection(video),it.id);
    it.name=c.getString(1);it.mime=c.getString(2);it.path=c.getString(3);it.size=c.getLong(4);
    // DATE_TAKEN is in milliseconds. When it is null or not positive, DATE_MODIFIED, which
    // MediaStore keeps in seconds, is used instead, scaled up: 1714500000 becomes 1714500000000.
    it.date=!c.isNull(5)&&c.getLong(5)>0?c.getLong(5):c.getLong(6)*1000;
    it.favorite=c.getInt(7)==1;it.duration=c.getLong(8);
    // Screenshots are recognised only by a relative path containing Screenshots/, wherever that
    // folder sits.
    it.shot=it.path!=null&&it.path.contains("Screenshots/");
    return it;
  }

  /** 한 항목, 없어졌으면 null */
  static Item query(Context c,long id,boolean video){
    Uri u=ContentUris.withAppendedId(collection(video),id);
    try(Cursor cur=c.getContentResolver().query(u,COLUMNS,null,null,null)){
      return cur!=null&&cur.moveToFirst()?item(cur,video):null;
    }
  }

  /**
   * loading is set at once on the calling thread. The queries run on work, and the list, selection
   * and view are replaced together on the main thread.
   */
  void reload(){
    loading=true;
    work.execute(()->{
      try{
        List<Item> got=new ArrayList<>();
        HashSet<Long> done=new HashSet<>();
        // These ids are marked compressed: every output copy, plus every original whose record is
        // not marked deleted.
        synchronized(records){for(Record r:records){done.add(r.output);if(!r.deleted)done.add(r.original);}}
        for(boolean video:new boolean[]{false,true}){
          try(Cursor cur=ctx.getContentResolver().query(collection(video),COLUMNS,null,null,null)){
            while(cur!=null&&cur.moveToNext()){Item it=item(cur,video);it.compressed=done.contains(it.id);got.add(it);}
          }
        }
        main.post(()->{
          items=got;
          HashSet<Long> ids=new HashSet<>();for(Item it:got)ids.add(it.id);
          // Selections of items that are no longer present are dropped before rebuild() recomputes
          // the view and the estimate.
          selected.retainAll(ids);loading=false;rebuild();changed.run();
        });
      }catch(Exception e){
        Diag.log(ctx,"목록 불러오기 실패 · "+e);
        main.post(()->{loading=false;message="사진 목록을 불러오지 못했어요";changed.run();});
      }
    });
  }

  /* ---------- 보기 ---------- */

  void rebuild(){
    List<Item> next=new ArrayList<>();int selectable=0;
    for(Item it:items){
      // Filter 1 keeps screenshots and filter 2 keeps videos, and hideCompressed also drops
      // compressed items. Unsupported items stay visible but are not counted in selectableCount.
      if(filter==1&&!it.shot||filter==2&&!it.video||hideCompressed&&it.compressed)continue;
      next.add(it);if(it.unsupported()==null)selectable++;
    }
    Comparator<Item> byDate=Comparator.comparingLong(it->it.date);
    // Sorted by date, newest first unless oldestFirst is set. List.sort is stable, so items with
    // equal dates keep their query order.
    next.sort(oldestFirst?byDate:byDate.reversed());
    // visible is replaced with a new list rather than changed in place.
    visible=next;selectableCount=selectable;refreshEstimate();
  }
  void setFilter(int f){filter=f;rebuild();changed.run();}
  void setOldest(boolean o){oldestFirst=o;rebuild();changed.run();}
  void setHide(boolean h){hideCompressed=h;rebuild();changed.run();}

  /* ---------- 선택 ---------- */

  void toggle(Item it){if(!selected.remove(it.id))selected.add(it.id);selectionChanged();}
  /**
   * Takes a copy, so the caller's set is not kept.
   */
  void setSelected(Set<Long> ids){selected=new HashSet<>(ids);selectionChanged();}
  void toggleAll(){
    boolean all=allVisibleSelected();
    // If every supported visible item is already selected, this clears them; otherwise it selects
    // them all. Unsupported items and items hidden by the filter keep their state.
    for(Item it:visible)if(it.unsupported()==null){if(all)selected.remove(it.id);else selected.add(it.id);}
    selectionChanged();
  }
  boolean allVisibleSelected(){
    for(Item it:visible)if(it.unsupported()==null&&!selected.contains(it.id))return false;
    // Returns false when no visible item is supported, even though the loop found nothing
    // unselected.
    return selectableCount>0;
  }
  int selectedVisibleCount(){return selectedVisible().size();}
  /**
   * Selected ids outside the current filter stay in selected but are left out here, so estimating
   * and compressing cover only visible items.
   */
  List<Item> selectedVisible(){List<Item> out=new ArrayList<>();for(Item it:visible)if(selected.contains(it.id))out.add(it);return out;}
  void selectionChanged(){refreshEstimate();changed.run();}

  /* ---------- 예상 용량 ---------- */

  /** 종류(사진, 스크린샷, 영상)마다 몇 개만 실제로 압축해 보고, 나머지는 그 비율로 어림한다 */
  void refreshEstimate(){
    // Claims a request number. Any newer call makes this estimate stop at its next item and drop
    // its result.
    int request=++estimateRequest;
    List<Item> todo=selectedVisible();
    // With nothing selected, the estimate is cleared at once and no background work starts.
    if(todo.isEmpty()){estimate=null;estimating=false;return;}
    estimating=true;
    // The settings are copied so later edits do not change this estimate. key tags the measured
    // cache, so sizes taken under other settings are never reused.
    Settings s=settings.copy();String key=s.key();
    estimator.execute(()->{
      Engine e=new Engine(ctx);
      long before=0,after=0;long[] in=new long[3],out=new long[3],rest=new long[3];int[] tried=new int[3];
      for(Item it:todo){
        if(request!=estimateRequest)return;
        before+=it.size;
        // kind indexes the per-type arrays: 0 is a photo, 1 a screenshot and 2 a video. A video is
        // never counted as a screenshot.
        int kind=it.video?2:it.shot?1:0;
        Long size=measured.get(it.id+"@"+key);
        // At most three uncached items of each kind are encoded per estimate, and items under
        // Engine.SMALL are never encoded.
        if(size==null&&it.size>=Engine.SMALL&&tried[kind]<3){
          tried[kind]++;
          // The encoded file is only measured, then deleted. A failure is cached as -1, so that
          // item is not tried again under these settings.
          try{Engine.Encoded enc=e.encode(it,s);enc.file.delete();size=enc.after;}catch(Exception x){size=-1L;}
          measured.put(it.id+"@"+key,size);
        }
        // Small and failed items count at their full size, measured items count at their encoded
        // size, and the rest wait to be scaled by their kind's ratio.
        if(it.size<Engine.SMALL||size!=null&&size<0)after+=it.size;
        else if(size!=null){in[kind]+=it.size;out[kind]+=size;after+=size;}
        else rest[kind]+=it.size;
      }
      // Unmeasured bytes of each kind are scaled by that kind's measured ratio. For example,
      // photos measured at 4,000,000 in and 1,000,000 out, with 2,000,000 bytes unmeasured, add
      // round(2,000,000 × 0.25) = 500,000. A kind with nothing measured adds its bytes unchanged.
      for(int k=0;k<3;k++)after+=in[k]>0?Math.round(rest[k]*(double)out[k]/in[k]):rest[k];
      long[] result={before,after};
      // Only the latest request writes estimate, and it does so on the main thread.
      main.post(()->{if(request==estimateRequest){estimate=result;estimating=false;changed.run();}});
    });
  }

  /* ---------- 압축 ---------- */

  void run(){
    // Ignored while a run is in progress.
    if(busy)return;
    List<Item> todo=new ArrayList<>();
    // Only visible, selected and supported items are compressed.
    for(Item it:selectedVisible())if(it.unsupported()==null)todo.add(it);
    if(todo.isEmpty())return;
    // The engine is published in the engine field so that tick() and cancel() can reach it. The
    // settings are copied once for the whole run.
    Engine e=engine=new Engine(ctx);Settings s=settings.copy();
    busy=true;total=todo.size();completed=0;cancelRequested=false;backgroundPaused=false;currentID=-1;itemProgress=0;
    lastSizes=null;remaining=null;runDone=new HashSet<>();failures=new ArrayList<>();
    // at is the run's start time. It is stamped on every record, found again through runAt by
    // lastRunRows(), and used as the base of the time-left estimate.
    long at=runAt=System.currentTimeMillis();
    Diag.log(ctx,"압축 시작 · "+total+"개 · "+Diag.device(ctx));
    // tick() starts polling the engine's progress for as long as busy is true.
    changed.run();tick();
    // The items run on a new thread of their own, outside both executors.
    new Thread(()->{
      for(Item it:todo){
        if(cancelRequested)break;
        // While the app is in the background the loop waits, checking every 200 ms, until
        // foreground returns or a cancel is requested. An interrupt also ends the wait.
        if(!foreground){
          backgroundPaused=true;main.post(()->changed.run());Diag.log(ctx,"백그라운드 일시 대기");
          while(!foreground&&!cancelRequested)try{Thread.sleep(200);}catch(InterruptedException x){break;}
          backgroundPaused=false;Diag.log(ctx,"압축 계속");
          if(cancelRequested)break;
        }
        main.post(()->{currentID=it.id;itemProgress=0;changed.run();});
        String fail=null;long[] sizes=null;boolean stop=false;
        // Items under Engine.SMALL count as skipped and are not encoded.
        if(it.size<Engine.SMALL)fail=it.name+" · 이미 작아 건너뜀";
        else try{
          // The finally block removes the temporary encoded file whether the save succeeds or
          // fails.
          Engine.Encoded enc=e.encode(it,s);
          try{
            // save() returns the new item's id. A non-null note from verify() marks the record as
            // unverified and is stored in it.
            long out=e.save(enc,it);String note=e.verify(it,out);
            Record r=new Record();
            r.id=UUID.randomUUID().toString();r.before=enc.before;r.after=enc.after;r.original=it.id;r.output=out;
            r.video=it.video;r.date=it.date;r.at=at;r.verified=note==null;r.note=note;
            synchronized(records){records.add(r);}
            // Records are written after each item, so a saved copy stays recorded even if the run
            // ends early.
            saveRecords();sizes=new long[]{enc.before,enc.after};
            if(note!=null)Diag.log(ctx,"확인 필요 · "+it.name+" · "+note);
          }finally{enc.file.delete();}
        }catch(Engine.Stopped x){stop=true;}
        catch(Engine.Fail x){fail=it.name+" · "+x.getMessage();}
        catch(Exception x){fail=it.name+" · 압축 실패";Diag.log(ctx,"압축 오류 · "+it.name+" · "+x);}
        // Engine.Stopped ends the loop without counting the current item as completed.
        if(stop)break;
        if(fail!=null)Diag.log(ctx,"건너뜀 · "+fail);
        // Effectively final copies of the results, for use in the posted lambda.
        String failure=fail;long[] done=sizes;
        main.post(()->{
          completed++;
          if(failure!=null)failures.add(failure);
          if(done!=null){runDone.add(it.id);lastSizes=done;}
          // Average seconds per finished item times the items left. For example, 30 s after the
          // start with 3 of 10 done gives 30 / 3 × 7 = 70.
          remaining=(System.currentTimeMillis()-at)/1000.0/completed*(total-completed);
          changed.run();
        });
      }
      main.post(()->{
        // Items that were saved leave the selection, while skipped and failed items stay selected.
        // reload() then refreshes the compressed flags.
        busy=false;currentID=-1;engine=null;selected.removeAll(runDone);showResults=true;
        Diag.log(ctx,"압축 끝 · "+runDone.size()+"개 완료 · "+failures.size()+"개 건너뜀"+(cancelRequested?" · 중단":""));
        reload();changed.run();
      });
    }).start();
  }

  /** 실행 중에는 현재 항목의 진행률을 주기적으로 화면에 옮긴다 */
  void tick(){
    // The engine is read once into a local, so it cannot change between the check and the use.
    // Polling stops once busy clears or the engine is gone.
    Engine e=engine;
    if(!busy||e==null)return;
    itemProgress=e.progress();changed.run();
    main.postDelayed(this::tick,250);
  }

  void cancel(){
    // The flag stops the loop before its next item, and the current engine, if there is one, is
    // told to cancel as well.
    cancelRequested=true;
    Engine e=engine;if(e!=null)e.cancel();
    changed.run();
  }

  /* ---------- 기록과 원본 삭제 ---------- */

  ArrayList<Record> lastRunRows(){
    // Matches records whose at equals runAt. Before any run, runAt is 0, which also matches
    // records loaded without an at.
    ArrayList<Record> out=new ArrayList<>();
    synchronized(records){for(Record r:records)if(r.at==runAt)out.add(r);}
    return out;
  }

  ArrayList<Record> candidatesForDeletion(){
    ArrayList<Record> out=new ArrayList<>();
    synchronized(records){for(Record r:records)if(r.verified&&!r.deleted)out.add(r);}
    return out;
  }

  /** 원본이 아직 있는 후보만 남겨 그 URI와 기록 id를 넘긴다 */
  void prepareDelete(Set<String> ids,BiConsumer<List<Uri>,Set<String>> then){
    // deleting stays true until deleted() is called; this method never clears it.
    deleting=true;changed.run();
    List<Record> wanted=new ArrayList<>();
    // Runs on the main thread and picks, by record id, only among verified records that are not
    // yet deleted.
    for(Record r:candidatesForDeletion())if(ids.contains(r.id))wanted.add(r);
    work.execute(()->{
      List<Uri> uris=new ArrayList<>();Set<String> kept=new HashSet<>();
      for(Record r:wanted){
        // Originals that no longer resolve, or whose lookup throws, are dropped without notice.
        try{if(query(ctx,r.original,r.video)==null)continue;}catch(Exception e){continue;}
        uris.add(ContentUris.withAppendedId(collection(r.video),r.original));
        kept.add(r.id);
      }
      // The callback runs on the main thread and receives the originals' URIs together with the
      // ids of the records they belong to.
      main.post(()->then.accept(uris,kept));
    });
  }

  /**
   * Every record whose id is passed is marked deleted. any says whether anything was removed, and
   * only then is the list reloaded.
   */
  void deleted(Set<String> ids,boolean any){
    synchronized(records){for(Record r:records)if(ids.contains(r.id))r.deleted=true;}
    saveRecords();
    deleting=false;
    if(any)reload();
    changed.run();
  }
}
