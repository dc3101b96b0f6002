/*
 * Parses XMLTV guide data into per-channel programme lists and display names, then answers lookups
 * for media entries. parse reads the document as a token stream and rejects document type
 * declarations. It keeps only programmes overlapping a window from two days before to nine days
 * after now, under fixed size caps. time converts XMLTV timestamps, match resolves an entry to a
 * channel id, and describe formats that channel's upcoming programmes.
 */
package com.welnodor.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class XmlTvGuide {
    /**
     * start and end are epoch milliseconds.
     */
    static final class Programme { final long start, end; final String title, description; Programme(long s,long e,String t,String d){start=s;end=e;title=t;description=d;}}
    /**
     * programmes maps channel id to programmes sorted by start; names maps channel id to display
     * name in insertion order, capped at 20000.
     */
    final Map<String,List<Programme>> programmes = new HashMap<>(); final Map<String,String> names = new LinkedHashMap<>();

    /**
     * Reads up to the end tag of the current element, so the caller's loop never sees that end
     * tag; text is capped at 6000 chars.
     */
    private static String text(XmlPullParser p) throws Exception { StringBuilder b=new StringBuilder(); int depth=p.getDepth(); while(true){int t=p.nextToken(); if(t==XmlPullParser.END_DOCUMENT || (t==XmlPullParser.END_TAG&&p.getDepth()==depth)) break; if(t==XmlPullParser.DOCDECL) throw new IOException("XMLTV belge tanımları desteklenmiyor."); if((t==XmlPullParser.TEXT||t==XmlPullParser.CDSECT||t==XmlPullParser.ENTITY_REF)&&p.getText()!=null&&b.length()<6000) b.append(p.getText(),0,Math.min(p.getText().length(),6000-b.length()));} return b.toString().trim(); }

    /**
     * A programme is kept only if it has a channel, start above 0, end after start, and overlaps
     * the window; e.g. one that ended three days ago is dropped. Each channel keeps at most 600,
     * and extra ones are dropped silently. Over 500000 programme elements, or over 100000 kept,
     * throws. Only the first display-name, title and desc are used, and the parser checks for
     * thread interruption on every token. Channels with programmes but no channel element are
     * named by their id.
     */
    static XmlTvGuide parse(byte[] data) throws Exception { XmlPullParserFactory f=XmlPullParserFactory.newInstance(); f.setNamespaceAware(false); XmlPullParser p=f.newPullParser(); try{p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL,false);}catch(XmlPullParserException ignored){} p.setInput(new ByteArrayInputStream(data),null); XmlTvGuide g=new XmlTvGuide(); long now=System.currentTimeMillis(); long from=now-2*24*60*60*1000L, to=now+9L*24*60*60*1000L; int all=0, kept=0; String channel=null,name="",title="",desc=""; long start=0,end=0; boolean inProgramme=false; for(int e=p.getEventType(); e!=XmlPullParser.END_DOCUMENT; e=p.nextToken()){ if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); if(e==XmlPullParser.DOCDECL) throw new IOException("XMLTV belge tanımları desteklenmiyor."); if(e==XmlPullParser.START_TAG){ String tag=p.getName(); if(tag.equals("channel")){channel=p.getAttributeValue(null,"id");name="";inProgramme=false;} else if(tag.equals("programme")){ if(++all>500000) throw new IOException("XMLTV çok büyük. Daha küçük bir rehber kullan.");channel=p.getAttributeValue(null,"channel");start=time(p.getAttributeValue(null,"start"));end=time(p.getAttributeValue(null,"stop"));title="";desc="";inProgramme=true;} else if(tag.equals("display-name")&&!inProgramme&&name.isEmpty()) name=text(p); else if(tag.equals("title")&&inProgramme&&title.isEmpty()) title=text(p); else if(tag.equals("desc")&&inProgramme&&desc.isEmpty()) desc=text(p);} else if(e==XmlPullParser.END_TAG){ if(p.getName().equals("channel")&&channel!=null&&g.names.size()<20000){g.names.put(channel,name.isEmpty()?channel:name);channel=null;} else if(p.getName().equals("programme")){ if(channel!=null&&start>0&&end>start&&end>=from&&start<=to){ List<Programme> list=g.programmes.get(channel); if(list==null){list=new ArrayList<>(); g.programmes.put(channel,list);} if(list.size()<600){kept++;if(kept>100000)throw new IOException("XMLTV program sınırı aşıldı. Daha küçük rehber kullan.");list.add(new Programme(start,end,title.isEmpty()?"İsimsiz program":title,desc));}} channel=null; inProgramme=false; }}} int total=0; for(List<Programme> l:g.programmes.values()){total+=l.size(); if(total>100000)throw new IOException("XMLTV program sınırı aşıldı. Daha küçük rehber kullan."); Compat.sort(l,(first,second)->Long.compare(first.start,second.start));} for(String id:g.programmes.keySet()) if(g.names.size()<20000&&!g.names.containsKey(id))g.names.put(id,id); if(g.programmes.isEmpty())throw new IOException("XMLTV içinde güncel program bulunamadı."); return g; }

    /**
     * Accepts 8, 10, 12 or 14 digits plus an optional "Z" or ±hhmm offset, defaulting to UTC, and
     * parses strictly. Any other input, such as a 12-digit stamp with "+3", returns 0, which parse
     * treats as invalid.
     */
    static long time(String value){ if(value==null)return 0; String[] p=value.trim().split("\\s+"); if(!p[0].matches("[0-9]{8}([0-9]{2}){0,3}"))return 0; String pattern=p[0].length()==14?"yyyyMMddHHmmss":p[0].length()==12?"yyyyMMddHHmm":p[0].length()==10?"yyyyMMddHH":"yyyyMMdd"; String zone=p.length>1?p[1]:"+0000"; if(zone.equals("Z"))zone="+0000"; if(!zone.matches("[+-][0-9]{4}"))return 0; try{SimpleDateFormat x=new SimpleDateFormat(pattern+" Z",Locale.ROOT);x.setLenient(false);return x.parse(p[0]+" "+zone).getTime();}catch(ParseException e){return 0;} }

    /**
     * A non-empty keyword is returned as is, then the entry's epgId if the guide has it. Otherwise
     * the entry name is matched case-insensitively against display names, giving null when none
     * match or two channels share the name.
     */
    String match(MediaEntry entry,String keyword){ if(keyword!=null&&!keyword.isEmpty())return keyword; if(!entry.epgId.isEmpty()&&programmes.containsKey(entry.epgId))return entry.epgId; String target=entry.name.trim().toLowerCase(Locale.ROOT); String found=null; for(Map.Entry<String,String> item:names.entrySet()) if(item.getValue().trim().toLowerCase(Locale.ROOT).equals(target)){if(found!=null)return null; found=item.getKey();} return found; }

    /**
     * The offset shifts both ends, e.g. 60 minutes adds 3600000 ms. Finished programmes are
     * skipped; one already running is labelled ŞİMDİ, the first future one SIRADAKİ and later ones
     * DAHA SONRA, with at most 30 shown.
     */
    String describe(MediaEntry entry,String keyword,int offsetMinutes){ String id=match(entry,keyword); List<Programme> list=id==null?null:programmes.get(id); if(list==null||list.isEmpty())return "Bu kanal XMLTV ile eşleşmedi. Kanal eşleştirme düğmesini kullan."; long offset=offsetMinutes*60000L,now=System.currentTimeMillis(); StringBuilder b=new StringBuilder(); SimpleDateFormat d=new SimpleDateFormat("dd MMM HH:mm",new Locale("tr")); int shown=0,next=0; for(Programme p:list){ long s=p.start+offset,en=p.end+offset; if(en<now)continue; String label=s<=now?"ŞİMDİ":(next++==0?"SIRADAKİ":"DAHA SONRA"); b.append(label).append(" · ").append(d.format(new Date(s))).append(" – ").append(d.format(new Date(en))).append('\n').append(p.title).append('\n'); if(!p.description.isEmpty())b.append(p.description).append('\n'); b.append('\n'); if(++shown==30)break;} return shown==0?"Bu kanalın güncel programı yok. XMLTV kaynağını yenile.":b.toString().trim(); }
}
