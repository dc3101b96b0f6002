/*
 * Locks catalog groups per account behind a numeric PIN kept in private preferences as a salt plus
 * an iterated HMAC-SHA256 digest. guard and admin run an action at once when no lock applies, and
 * otherwise open a PIN dialog whose check runs on a single background thread and reports back on
 * the main thread. A correct PIN puts the group's key into an in-memory unlocked set, which relock
 * empties when the app leaves the screen, when the policy changes or when the user asks. A
 * generation counter, advanced by each relock, lets a check that was running across a relock be
 * thrown away.
 */
package com.welnodor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ParentalControl {
    /**
     * Keys of groups unlocked since the last relock; they exist only in memory and are never
     * saved.
     */
    private static final Set<String> unlocked = new HashSet<>();
    /**
     * One thread, so PIN hashing jobs run one after another and stay off the UI thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Raised by every relock; a PIN check compares it before and after hashing to notice a relock
     * in between.
     */
    private static long lockGeneration;
    /**
     * Started minus stopped activities, kept by the callbacks from install; zero means no screen
     * of the app is visible.
     */
    private static int visibleActivities;

    private static SharedPreferences prefs(Context c){return c.getSharedPreferences("parental",Context.MODE_PRIVATE);}
    /**
     * Protection counts as on exactly when a PIN digest is stored.
     */
    static boolean enabled(Context c){return prefs(c).contains("hash");}
    /**
     * Stored sets hold these account-bound keys rather than raw group names, so the same group
     * name can be locked for one account and free for another.
     */
    static String key(String account,String group){return MediaEntry.hash(account+"|"+group);}    
    /**
     * An entry is locked when its own group key is stored; an episode whose group starts with
     * "Sezon " is also locked whenever that account has at least one locked group.
     */
    static boolean locked(Context c,String account,MediaEntry e){
        if(!enabled(c))return false; Set<String> groups=prefs(c).getStringSet("groups_"+account,Collections.<String>emptySet());
        return groups.contains(key(account,e.parentGroup)) || (e.kind.equals("episode") && e.parentGroup.startsWith("Sezon ")
                && !groups.isEmpty());
    }
    static void relock(){unlocked.clear();lockGeneration++;}
    static boolean allowed(Context c,String account,MediaEntry e){return !locked(c,account,e)||unlocked.contains(key(account,e.parentGroup));}

    static void guard(Activity activity,String accountId,MediaEntry entry,Runnable action){guard(activity,accountId,entry,action,()->{});}

    /**
     * After a correct PIN the entry's group key is added before the action runs, so later entries
     * of that group pass allowed without asking again until the next relock. denied runs only if
     * the dialog is cancelled.
     */
    static void guard(Activity activity,String accountId,MediaEntry entry,Runnable action,Runnable denied){
        if(allowed(activity,accountId,entry))action.run();
        else verify(activity,()->{unlocked.add(key(accountId,entry.parentGroup));action.run();},denied);
    }

    static void admin(Activity activity,Runnable action){if(!enabled(activity))action.run();else verify(activity,action,()->{});}

    private static EditText field(Activity activity,String hint){
        EditText field=new EditText(activity);field.setHint(hint);field.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});field.setSaveEnabled(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);return field;
    }

    /**
     * This is PBKDF2 with HMAC-SHA256 for the first 32-byte block: the PIN bytes are the MAC key,
     * the salt is followed by the block index 1 as four big-endian bytes, and 120000 chained MAC
     * outputs in all are XORed together. Casting each char to a byte is enough because the PIN
     * holds only digits.
     */
    private static byte[] hash(char[] pin,byte[] salt)throws Exception{
        byte[] bytes=new byte[pin.length];for(int i=0;i<pin.length;i++)bytes[i]=(byte)pin[i];Arrays.fill(pin,'\0');
        Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(bytes,"HmacSHA256"));Arrays.fill(bytes,(byte)0);
        byte[] block=Arrays.copyOf(salt,salt.length+4);block[block.length-1]=1;byte[] u=mac.doFinal(block);byte[] out=u.clone();
        byte[] s=new byte[u.length];Arrays.fill(block,(byte)0);
        // The two buffers swap roles each round, so the loop reuses them instead of allocating a
        // new array.
        for(int i=1;i<120_000;i++){mac.update(u);mac.doFinal(s,0);for(int j=0;j<out.length;j++)out[j]^=s[j];byte[] old=u;u=s;s=old;}
        Arrays.fill(u,(byte)0);Arrays.fill(s,(byte)0);return out;
    }

    private static void verify(Activity activity,Runnable success,Runnable cancel){
        EditText field=field(activity,"PIN");LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(28,16,28,8);TextView message=new TextView(activity);
        message.setText(R.string.ui_message_13);form.addView(message);form.addView(field);
        final AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Ebeveyn PIN’i").setView(form)
                .setNegativeButton("Vazgeç",(d,w)->cancel.run())
                .setPositiveButton("Aç",null).create();
        // The positive button gets its listener only after show, which keeps the dialog open after
        // a click so errors can be shown on the field.
        dialog.setOnCancelListener(d->cancel.run());dialog.show();
        // FLAG_SECURE stops screenshots and screen capture of the PIN dialog.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            SharedPreferences p=prefs(activity);long wait=p.getLong("blockedUntil",0)-System.currentTimeMillis();
            // The remaining wait is rounded up to whole seconds, e.g. 12500 ms left shows 13.
            if(wait>0){field.setError("Tekrar denemeden önce "+(wait/1000+1)+" saniye bekle.");return;}
            // The PIN is copied out and the field cleared before hashing, and the generation is
            // saved so a relock during hashing can be detected.
            long started=lockGeneration; char[] pin=field.getText().toString().toCharArray(); field.setText(R.string.ui_message_14);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            worker.execute(()->{
                boolean ok=false;
                try{byte[] salt=Base64.decode(p.getString("salt",""),Base64.DEFAULT);
                    ok=MessageDigest.isEqual(Base64.decode(p.getString("hash",""),Base64.DEFAULT),hash(pin,salt));
                }catch(Exception ignored){Arrays.fill(pin,'\0');}
                final boolean matched=ok;
                main.post(()->{
                    if(activity.isDestroyed()||!dialog.isShowing())return;
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // If the app left the screen or was relocked while the hash ran, the result is
                    // dropped and the PIN must be typed again.
                    if(visibleActivities==0||started!=lockGeneration){field.setError("Uygulamaya dönünce PIN’i yeniden gir.");return;}
                    if(matched){p.edit().remove("failures").remove("blockedUntil").apply();dialog.dismiss();success.run();}
                    else{int n=p.getInt("failures",0)+1;SharedPreferences.Editor e=p.edit().putInt("failures",n);
                        if(n>=5){e.putLong("blockedUntil",System.currentTimeMillis()+30_000).putInt("failures",0);}e.apply();field.setError("PIN yanlış.");}
                });
            });
        });
    }

    static void settings(Activity activity,AppRepository repo){
        // The first use creates a PIN and then goes straight to picking groups; later uses ask for
        // the PIN before showing the menu.
        if(!enabled(activity))setPin(activity,()->chooseGroups(activity,repo));
        else admin(activity,()->new AlertDialog.Builder(activity).setTitle("Ebeveyn kontrolü").setItems(
            new String[]{"Kilitli kategoriler","PIN değiştir","Şimdi yeniden kilitle","PIN korumasını kaldır"},(d,i)->{
                if(i==0)chooseGroups(activity,repo);else if(i==1)setPin(activity,()->{});
                else if(i==2){relock();repo.notifyPolicy();Toast.makeText(activity,"Kilitler etkinleştirildi.",Toast.LENGTH_SHORT).show();}
                else new AlertDialog.Builder(activity).setTitle("PIN koruması kaldırılsın mı?").setNegativeButton("Vazgeç",null)
                    .setPositiveButton("Kaldır",(dd,w)->{prefs(activity).edit().clear().apply();relock();repo.notifyPolicy();}).show();
            }).show());
    }

    private static void setPin(Activity activity,Runnable done){
        LinearLayout form=new LinearLayout(activity);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(28,16,28,8);
        EditText a=field(activity,"Yeni PIN (4–8 rakam)"), b=field(activity,"PIN tekrar");form.addView(a);form.addView(b);
        TextView note=new TextView(activity);note.setText(R.string.ui_message_15);form.addView(note);
        final AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("PIN oluştur").setView(form)
            .setNegativeButton("Vazgeç",null).setPositiveButton("Kaydet",null).create();
        dialog.show();dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            String first=a.getText().toString(), second=b.getText().toString();
            // Accepts only 4 to 8 ASCII digits; the length filter on the field already stops input
            // past 8.
            if(!first.matches("[0-9]{4,8}")){a.setError("4–8 rakam gir.");return;}
            if(!first.equals(second)){b.setError("PIN eşleşmiyor.");return;}
            char[] pin=first.toCharArray(); a.setText(R.string.ui_message_14); b.setText(R.string.ui_message_14);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            // Both buttons are disabled and the dialog cannot be cancelled until the background
            // save reports back.
            dialog.setCancelable(false);
            worker.execute(()->{boolean saved=false;try{byte[] salt=new byte[16];new SecureRandom().nextBytes(salt);
                // commit writes synchronously on the worker and its result decides between the
                // success path and the error toast; saving also clears any failure count and
                // lockout.
                byte[] digest=hash(pin,salt);saved=prefs(activity).edit().putString("salt",Base64.encodeToString(salt,Base64.NO_WRAP))
                    .putString("hash",Base64.encodeToString(digest,Base64.NO_WRAP)).remove("failures").remove("blockedUntil").commit();
            }catch(Exception ignored){Arrays.fill(pin,'\0');}final boolean ok=saved;
            // Relocking after a new PIN drops groups unlocked under the old one.
            main.post(()->{ if(activity.isDestroyed())return; dialog.dismiss(); if(ok){relock();done.run();}
                else Toast.makeText(activity,"PIN kaydedilemedi.",Toast.LENGTH_LONG).show();
            });});
        });
    }

    private static void chooseGroups(Activity activity,AppRepository repo){
        if(repo.active==null){Toast.makeText(activity,"Önce hesap ekle; sonra kategorileri seç.",Toast.LENGTH_LONG).show();return;}
        String account=repo.active.id;
        // The TreeSet removes duplicate group names and sorts them, so the dialog rows line up
        // with the labels array.
        TreeSet<String> groups=new TreeSet<String>();for(MediaEntry e:repo.catalog)groups.add(e.parentGroup);
        String[] labels=groups.toArray(new String[0]);
        // The stored set is copied before editing, since the set returned by getStringSet must not
        // be changed in place.
        Set<String> selected=new HashSet<String>(prefs(activity).getStringSet("groups_"+account,Collections.<String>emptySet()));
        boolean[] checked=new boolean[labels.length];for(int i=0;i<labels.length;i++)checked[i]=selected.contains(key(account,labels[i]));
        new AlertDialog.Builder(activity).setTitle("Kilitlenecek kategoriler · "+repo.active.name)
            .setMultiChoiceItems(labels,checked,(d,i,v)->{if(v)selected.add(key(account,labels[i]));
                else selected.remove(key(account,labels[i]));})
            .setNegativeButton("Vazgeç",null).setPositiveButton("Kaydet",(d,w)->{
                // The saved set replaces the old one, and keys of groups not present in the
                // current catalog stay as they were.
                prefs(activity).edit().putStringSet("groups_"+account,selected).apply();relock();repo.notifyPolicy();
                Toast.makeText(activity,"Kategori kilitleri kaydedildi.",Toast.LENGTH_SHORT).show();
            }).show();
    }

    static void install(Application application){
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
            public void onActivityStarted(Activity activity){visibleActivities++;}
            // The count never goes below zero, and reaching zero relocks unless the stop comes
            // from a configuration change such as rotation.
            public void onActivityStopped(Activity activity){visibleActivities=Math.max(0,visibleActivities-1);
                if(visibleActivities==0&&!activity.isChangingConfigurations())relock();}
            public void onActivityCreated(Activity a,Bundle b){} public void onActivityResumed(Activity a){}
            public void onActivityPaused(Activity a){} public void onActivitySaveInstanceState(Activity a,Bundle b){}
            public void onActivityDestroyed(Activity a){}
        });
    }
}
