/*
 * Holds the compression options, maps them to and from three named presets, derives a
 * lower-quality screenshot copy, and persists them in SharedPreferences.
 */
package com.welnenex.mediacompressor;

import android.content.SharedPreferences;

/** 압축 설정 — 프리셋, 복사, 저장과 불러오기 */
final class Settings{
  static final String[] PRESETS={"최대 압축","보통","화질 우선"};
  /**
   * Each row is {long edge, quality percent, HDR flag 1/0, video value}, matched by index with
   * PRESETS.
   */
  static final int[][] PRESET_VALUES={{1280,70,0,720},{2560,82,1,1080},{100000,90,1,1080}};

  int edge=2560,video=1080;  //기본값: 보통 프리셋
  double quality=0.82;
  boolean hdr=true,jpeg=false,portrait=false;
  String shots="small";

  /** 현재 값과 일치하는 프리셋 인덱스, 커스텀이면 -1 */
  int preset(){
    for(int i=0;i<PRESETS.length;i++){
      int[] v=PRESET_VALUES[i];
      // Quality is compared within 1e-3 because it is a double derived from the percent.
      if(v[0]==edge&&Math.abs(v[1]/100.0-quality)<1e-3&&(v[2]==1)==hdr&&v[3]==video)return i;
    }
    return -1;
  }

  void apply(int i){
    int[] v=PRESET_VALUES[i];
    edge=v[0];quality=v[1]/100.0;hdr=v[2]==1;video=v[3];
  }

  /** 스크린샷용 설정 — shots 값에 따라 긴 변과 화질을 낮춘 복사본 */
  Settings forScreenshot(){
    Settings s=copy();
    // Any other shots value returns an unchanged copy.
    if(shots.equals("small")){s.edge=Math.min(edge,1600);s.quality=0.50;}
    else if(shots.equals("smallest")){s.edge=1280;s.quality=0.50;}
    return s;
  }

  Settings copy(){
    Settings s=new Settings();
    s.edge=edge;s.quality=quality;s.hdr=hdr;s.video=video;
    s.shots=shots;s.jpeg=jpeg;s.portrait=portrait;
    return s;
  }

  String key(){return edge+"-"+quality+"-"+hdr+"-"+video+"-"+shots+"-"+jpeg;}

  void load(SharedPreferences p){
    edge=p.getInt("edge",edge);
    quality=p.getFloat("quality",(float)quality);
    // For example, 0.82 saved as a float reads back as about 0.8199999928; rounding gives 82/100.0
    // = 0.82, so preset() matches again.
    quality=Math.round(quality*100)/100.0;  //float 저장 오차를 소수 둘째 자리로 정리
    hdr=p.getBoolean("hdr",hdr);video=p.getInt("video",video);
    shots=p.getString("shots",shots);jpeg=p.getBoolean("jpeg",jpeg);
    portrait=p.getBoolean("portrait",portrait);
  }

  void save(SharedPreferences p){
    // apply() writes asynchronously.
    p.edit().putInt("edge",edge).putFloat("quality",(float)quality).putBoolean("hdr",hdr)
      .putInt("video",video).putString("shots",shots).putBoolean("jpeg",jpeg)
      .putBoolean("portrait",portrait).apply();
  }
}
