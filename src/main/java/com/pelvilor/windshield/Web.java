/*
 * Creates and configures the app's WebViews and holds the JavaScript that is injected into the
 * hosted site. make() turns on storage, geolocation and media autoplay, and adds the records
 * bridge when Switch allows it. Its chrome client grants geolocation and camera only to the site's
 * own host. For a wallpaper view, its view client injects FPS and SHIM when each page starts, lets
 * Own answer requests, and runs boot() when the page finishes. When the page finishes, a pending
 * Runes script takes precedence over boot() or the caller's `after` script. hidden() builds a
 * polling script for a headless run that reports back through FCWH.done.
 */
package com.pelvilor.windshield;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvilor.windshield.glass.Records;
import com.pelvilor.windshield.glass.Switch;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

// Builds the app's WebViews and holds the scripts injected into the site:
// settings, chrome/webview clients, the optional records bridge and the
// per-page script injection for wallpaper and non-wallpaper use.
final class Web {

    // Throttles requestAnimationFrame callbacks to one frame per 48 ms.
    static final String FPS = "(function(){if(window.__fcwFps)return;window.__fcwFps=1;"
            + "var R=window.requestAnimationFrame.bind(window),X=window.cancelAnimationFrame.bind(window),"
            + "m={},k=0,lt=-1,lo=-1e9,ok=true;"
            + "window.requestAnimationFrame=function(cb){var id=++k;var f=function(t){"
            + "if(!(id in m))return;if(t!==lt){lt=t;ok=t-lo>=48;if(ok)lo=t;}"
            + "if(!ok){m[id]=R(f);return;}delete m[id];cb(t);};m[id]=R(f);return id;};"
            + "window.cancelAnimationFrame=function(id){if(id in m){X(m[id]);delete m[id];}};})();";

    // Orientation/motion shim. Swallows the page's own orientation and motion
    // events, overrides the screen angle and window.orientation, and lets
    // native code feed angle, absolute/relative pose and motion through
    // window.__fcwS.
    static final String SHIM = "(function(){if(window.__fcwSh)return;window.__fcwSh=1;var own=0,ang=0;"
            + "['deviceorientation','deviceorientationabsolute','devicemotion'].forEach(function(t){"
            + "window.addEventListener(t,function(e){if(!own)e.stopImmediatePropagation();},true);});"
            + "try{Object.defineProperty(screen.orientation,'angle',{configurable:true,get:function(){return ang;}});}catch(e){}"
            + "try{Object.defineProperty(window,'orientation',{configurable:true,get:function(){return ang>180?ang-360:ang;}});}catch(e){}"
            + "function fire(ev){own=1;try{window.dispatchEvent(ev);}finally{own=0;}}"
            + "function v(a){return a?{x:a[0],y:a[1],z:a[2]}:null;}"
            + "window.__fcwS=function(a,abs,rel,lin,grav,rate,iv){"
            + "if(a!==ang){ang=a;try{screen.orientation.dispatchEvent(new Event('change'));"
            + "fire(new Event('orientationchange'));}catch(e){}}"
            + "if(abs)fire(new DeviceOrientationEvent('deviceorientationabsolute',{"
            + "alpha:abs[0],beta:abs[1],gamma:abs[2],absolute:true}));"
            + "var r=rel||abs;"
            + "if(r)fire(new DeviceOrientationEvent('deviceorientation',{"
            + "alpha:r[0],beta:r[1],gamma:r[2],absolute:!rel}));"
            + "if(lin||grav||rate)fire(new DeviceMotionEvent('devicemotion',{"
            + "acceleration:v(lin),accelerationIncludingGravity:v(grav),"
            + "rotationRate:rate?{alpha:rate[0],beta:rate[1],gamma:rate[2]}:null,interval:iv}));};})();";

    // Tap relay: finds the control under (x,y), skips landing, mirror and
    // full-screen controls and links, then clicks it after a touch
    // pointerdown/pointerup pair.
    static final String TAP = "(function(){if(window.__fcwTap)return;window.__fcwTap=function(x,y){"
            + "var t=document.elementFromPoint(x,y);if(!t)return;"
            + "var b=t.closest('button,[role=\"button\"],summary,label,input,select');"
            + "if(!b||b.disabled)return;"
            + "if(b.closest('#ws-land,[data-r=\"land\"],#ws-mirror,#ws-full,a'))return;"
            + "try{['pointerdown','pointerup'].forEach(function(n){b.dispatchEvent(new PointerEvent(n,{"
            + "bubbles:true,clientX:x,clientY:y,pointerType:'touch',isPrimary:true}));});}catch(e){}"
            + "b.click();};})();";

    // Wallpaper layout: hides the full-screen, mirror, light and land
    // controls, moves the control row to the top, adds Recenter, Mirror and
    // AR buttons wired to FCWS, switches mode by phone pose, and keeps the
    // night theme.
    static final String WALL = "(function(){if(window.__fcwWall)return;window.__fcwWall=1;"
            + "var st=document.createElement('style');"
            + "st.textContent='#ws-full,#ws-mirror,#ws-light,#ws-land{display:none!important}"
            + ".ws-ctl{top:64px!important;bottom:auto!important;justify-content:flex-end!important}"
            + ".ws-ctl .ws-l:empty{display:none}"
            + ".ws-ctl{justify-content:space-between!important}"
            + ".ws .ws-ctl .fcw-w,.ws .ws-ctl #ws-song{min-height:44px;padding:0;border:0;border-radius:0;"
            + "background:none;text-align:left;text-decoration:underline dotted;"
            + "text-decoration-color:rgba(217,205,184,.37);text-underline-offset:5px;"
            + "text-decoration-thickness:1px}"
            + ".ws .ws-ctl .fcw-w[aria-pressed=\"true\"]{text-decoration-style:solid;"
            + "text-decoration-color:var(--w-line)}"
            + ".fcw-slot{display:flex}"
            + ".ws .ws-ctl .fcw-w{margin-right:-.12em;white-space:nowrap;overflow:visible}"
            + "#fcw-re:disabled{opacity:.55}"
            + ".fcw-dot{width:26px;text-align:center;color:var(--w-faint);font:11px var(--dm);line-height:44px}"
            + ".fcw-rear #ws-glass video{transform:none!important}';"
            + "document.head.appendChild(st);"
            + "var ctl=document.querySelector('.ws-ctl');"
            + "if(ctl&&window.FCWS&&!document.getElementById('fcw-re')){"
            + "var g=document.createElement('div');g.className='ws-l';g.style.gap='0';"
            + "var b=document.createElement('button');b.type='button';b.id='fcw-re';b.className='fcw-w';"
            + "b.textContent='Recenter';b.title='Lay the phone flat and still, then press';"
            + "var sl=document.createElement('span');sl.className='fcw-slot';sl.appendChild(b);"
            + "g.appendChild(sl);"
            + "ctl.insertBefore(g,ctl.firstChild);"
            + "var tm=0;b.style.transition='width .45s ease-in-out';"
            + "var fit=function(t){var w0=b.getBoundingClientRect().width;b.style.width='auto';"
            + "b.textContent=t;var w1=b.getBoundingClientRect().width;b.style.width=w0+'px';"
            + "void b.offsetWidth;b.style.width=w1+'px';};"
            + "b.onclick=function(){clearTimeout(tm);fit('Hold still');b.disabled=true;"
            + "FCWS.recenter();};"
            + "window.__fcwRe=function(h){b.disabled=false;"
            + "fit(h==='level'?'Level':'Restarted');"
            + "tm=setTimeout(function(){fit('Recenter');},4000);};"
            + "var mk=function(id,t){var p=document.createElement('span');p.className='fcw-dot';"
            + "p.setAttribute('aria-hidden','true');p.textContent='\\u00b7';"
            + "(id==='fcw-mir'?sl:g).appendChild(p);"
            + "var x=document.createElement('button');x.type='button';x.id=id;x.className='fcw-w';"
            + "x.textContent=t;x.setAttribute('aria-pressed','false');g.appendChild(x);return x;};"
            + "var mb=mk('fcw-mir','Mirror'),ab=mk('fcw-ar','AR');"
            + "var md=navigator.mediaDevices,gum=md&&md.getUserMedia&&md.getUserMedia.bind(md),mode=null,hiding=false,msg=document.getElementById('ws-msg');"
            + "var say=function(t){if(!msg)return;msg.textContent=t;msg.classList.add('on');"
            + "setTimeout(function(){msg.classList.remove('on');},3500);};"
            + "if(gum)md.getUserMedia=function(c){"
            + "if(window.__fcwRear&&c&&c.video){var v=typeof c.video==='object'?Object.assign({},c.video):{};"
            + "v.facingMode={ideal:'environment'};c=Object.assign({},c,{video:v});}"
            + "var r=window.__fcwRear;"
            + "return gum(c).catch(function(e){"
            + "if(r)setTimeout(function(){if(msg)msg.textContent='No camera came through, so no AR this time.';},0);"
            + "throw e;});};"
            + "var mi=document.getElementById('ws-mirror'),ws=document.getElementById('ws');"
            + "var off=function(){if(mi&&ws&&ws.classList.contains('mirror'))mi.click();};"
            + "var start=function(){if(!mi||!ws||hiding||!mode)return;off();"
            + "window.__fcwRear=mode==='ar'?1:0;ws.classList.toggle('fcw-rear',mode==='ar');mi.click();};"
            + "var go=function(m){"
            + "if(FCWS.camOk&&!FCWS.camOk()){say('Open the Glass app once and allow the camera.');return;}"
            + "hiding=false;mode=m;FCWS.live(true);start();};"
            + "var stop=function(){mode=null;FCWS.live(false);off();};"
            + "mb.onclick=function(){if(mode==='mir')stop();else go('mir');};"
            + "ab.onclick=function(){if(mode==='ar')stop();else go('ar');};"
            + "window.__fcwLive=function(x){if(x){hiding=false;if(mode)start();}else{hiding=true;off();}};"
            + "var press=function(){var m=ws.classList.contains('mirror');"
            + "mb.setAttribute('aria-pressed',m&&mode==='mir'?'true':'false');"
            + "ab.setAttribute('aria-pressed',m&&mode==='ar'?'true':'false');"
            + "if(!m){if(ws.classList.contains('fcw-rear'))ws.classList.remove('fcw-rear');"
            + "if(mode&&!hiding){mode=null;FCWS.live(false);}}};"
            + "if(ws)new MutationObserver(press).observe(ws,{attributes:true,attributeFilter:['class']});"
            + "var POSE_MS=1200,band=null,want=null,since=0;"
            + "window.addEventListener('deviceorientation',function(e){"
            + "if(e.beta==null||e.gamma==null)return;var R=Math.PI/180,"
            + "f=Math.abs(Math.cos(e.beta*R)*Math.cos(e.gamma*R)),"
            + "b=f>0.866?'flat':f<0.707?'up':want;"
            + "if(b!==want){want=b;since=Date.now();return;}"
            + "if(!b||b===band||Date.now()-since<POSE_MS)return;"
            + "var was=band;band=b;if(!was||!mode||hiding)return;"
            + "var t=b==='flat'?'mir':'ar';if(t!==mode)go(t);});}"
            + "var dark=function(){var ws=document.getElementById('ws');"
            + "if(ws&&ws.classList.contains('day'))ws.classList.remove('day');};"
            + "var ws=document.getElementById('ws');if(ws)new MutationObserver(dark)"
            + ".observe(ws,{attributes:true,attributeFilter:['class']});dark();})();";

    /**
     * The private constructor stops instances; every member is static.
     */
    private Web() {}

    // Wallpaper boot: all shims, then a poller that dismisses the resume bar
    // and, on the fourth tick, taps #launch or #takeoff.
    static String boot(boolean launch) {
        // This is the same frame throttle as FPS, guarded by the same window.__fcwFps flag, so on
        // a page where onPageStarted already ran FPS it returns at once. SHIM, TAP and WALL each
        // check their own flag too, so a repeated boot adds nothing twice. In the throttle, every
        // callback in one frame shares a single decision because lt holds the last timestamp. At
        // 60 Hz, frames at 0, 16.7 and 33.4 ms give 0, skip, skip, and 50.1 ms passes because 50.1
        // - 0 is at least 48, so about every third frame runs.
        return "(function(){if(window.__fcwFps)return;window.__fcwFps=1;"
                + "var R=window.requestAnimationFrame.bind(window),X=window.cancelAnimationFrame.bind(window),"
                + "m={},k=0,lt=-1,lo=-1e9,ok=true;"
                + "window.requestAnimationFrame=function(cb){var id=++k;var f=function(t){"
                + "if(!(id in m))return;if(t!==lt){lt=t;ok=t-lo>=48;if(ok)lo=t;}"
                + "if(!ok){m[id]=R(f);return;}delete m[id];cb(t);};m[id]=R(f);return id;};"
                + "window.cancelAnimationFrame=function(id){if(id in m){X(m[id]);delete m[id];}};})();"
                + SHIM
                + TAP
                + WALL
                + "(function(){if(window.__fcw)return;window.__fcw=1;"
                // Touch hover: sends a pointermove to the element at (x,y), no click.
                + "window.__fcwTouch=function(x,y){var t=document.elementFromPoint(x,y)||document.body;"
                + "try{t.dispatchEvent(new PointerEvent('pointermove',{bubbles:true,clientX:x,clientY:y,pointerType:'touch',isPrimary:true}));}catch(e){}};"
                + "var n=0,iv=setInterval(function(){n++;"
                // Dismiss the resume bar each tick; once the wall shows without
                // it, stop polling after a few ticks.
                + "var ws=document.getElementById('ws');"
                + "var r=document.querySelector('#ws-resume [data-r=\"back\"]');"
                + "if(r){r.click();return;}"
                + "if(ws&&!ws.hidden&&!document.getElementById('ws-resume')){if(n>6)clearInterval(iv);return;}"
                + "if(n===4){var go=document.getElementById(" + (launch ? "'launch'" : "'takeoff'") + ");if(go)go.click();}"
                + "if(n>120)clearInterval(iv);},500);})();";
    }

    // Load the hosted web utility without cache.
    static void open(WebView webView) {
        // The no-cache header is passed with this main-page load, so the HTML is fetched fresh
        // rather than served from cache.
        webView.loadUrl("https://pelvilor.com/preflight/",
                Collections.singletonMap("Cache-Control", "no-cache"));
    }

    // Hidden run: taps #launch or #takeoff once and reports through
    // FCWH.done ('up', 'counted', 'took' or 'none') from the record stored
    // under the given localStorage key.
    static String hidden(boolean launch, String key) {
        // JSONObject.quote turns the key into a JavaScript string literal, so any quotes in it
        // cannot break the script. rec() returns {} when the entry is missing or unparsable. If a
        // session with a takeoff and no landing already exists before the tap, the script reports
        // 'up' straight away. After the tap it keeps polling until the trip is marked counted. At
        // 500 ms a tick, the tap happens near 2 s and the give-up point comes after 200 ticks,
        // about 100 s.
        return "(function(){if(window.__fch)return;window.__fch=1;"
                + "var n=0,hit=false,K=" + JSONObject.quote(key) + ";"
                + "var rec=function(){try{return JSON.parse(localStorage.getItem(K))||{};}catch(e){return{};}};"
                + "var iv=setInterval(function(){n++;"
                + "var S=rec(),up=!!(S.trip&&S.session&&S.session.takeoff&&!S.session.landing);"
                + "if(up&&!hit){clearInterval(iv);FCWH.done('up');return;}"
                + "if(up&&S.trip.counted){clearInterval(iv);FCWH.done('counted');return;}"
                + "if(!hit&&n===4){var go=document.getElementById(" + (launch ? "'launch'" : "'takeoff'") + ");"
                + "if(!go){clearInterval(iv);FCWH.done('none');return;}go.click();hit=true;}"
                + "if(n>200){clearInterval(iv);FCWH.done(hit?'took':'none');}},500);})();";
    }

    /**
     * This is the convenience overload, with no after-load script.
     */
    static WebView make(Context context, boolean wall) {
        return make(context, wall, null);
    }

    // wall: wallpaper view (shims, local assets, boot script); otherwise runs
    // `after` (may be null) once the page has finished.
    static WebView make(Context context, boolean wall, String after) {
        // The black background keeps the view dark until the page paints.
        WebView v = new WebView(context);
        v.setBackgroundColor(0xFF000000);
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true);
        // DOM storage is needed because the hidden() script reads its record from localStorage.
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Geolocation must be enabled here for onGeolocationPermissionsShowPrompt to be asked at
        // all.
        s.setGeolocationEnabled(true);
        // Media can start without a tap, so camera video started by WALL's Mirror and AR buttons
        // plays right away.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Appends the app tag to the user agent.
        s.setUserAgentString(s.getUserAgentString() + " FlightClubWindshield/1");
        // The same Switch.allowed() check gates the Records.bridge() script in onPageFinished, so
        // the script and the FCWN interface appear together.
        if (Switch.allowed()) v.addJavascriptInterface(new Records.Bridge(context), "FCWN");
        v.setWebChromeClient(new WebChromeClient() { // geolocation and camera only for the site
            @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback cb) {
                // The host must match exactly, so a subdomain or any other origin is refused, and
                // a null origin is refused too. The last argument, false, means the answer is not
                // remembered and each load asks again.
                boolean ours = o != null && "pelvilor.com".equals(Uri.parse(o).getHost());
                cb.invoke(o, ours, false);
            }
            // Camera is granted only to pelvilor.com, only when the
            // app holds the permission, and only for video capture.
            @Override public void onPermissionRequest(PermissionRequest req) {
                boolean ours = req.getOrigin() != null && "pelvilor.com".equals(req.getOrigin().getHost());
                // The app's own CAMERA permission is checked on every request, so a runtime revoke
                // takes effect on the next request.
                boolean held = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (ours && held && Arrays.asList(req.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    // Only video capture is granted, even when the request also asks for audio. A
                    // request for video and audio gets video alone, and an audio-only request is
                    // denied.
                    req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else req.deny();
            }
        });
        v.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This runs on every navigation and can run before the page's scripts. The flags
                // inside FPS and SHIM make repeated injection on the same document a no-op.
                if (wall) view.evaluateJavascript(FPS + SHIM, null); // frame throttle and orientation shim, before content paints
            }
            // Wallpaper requests may be answered locally by Own; null loads normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Non-wallpaper views never intercept, so all their traffic goes to the network.
                // For wallpaper views, a null from Own also falls through to the network.
                return wall ? Own.intercept(req.getUrl().toString()) : null;
            }
            @Override public void onPageFinished(WebView view, String url) {
                // The bridge script is injected after every finished load, since a new document
                // loses earlier injections.
                if (Switch.allowed()) view.evaluateJavascript(Records.bridge(), null);
                // A pending Runes script takes the place of the boot or after script.
                String notes = Runes.merge(context);
                // Exactly one of these scripts runs per finished page, in priority order: Runes,
                // then the boot script, then `after`.
                if (notes != null) {
                    view.evaluateJavascript(notes, null);
                } else if (wall) {
                    // Wallpaper views always boot with launch false, so the poller taps #takeoff,
                    // not #launch.
                    view.evaluateJavascript(boot(false), null);
                } else if (after != null) {
                    // The `after` script runs on each finished load, including later navigations
                    // in the same view.
                    view.evaluateJavascript(after, null);
                }
            }
        });
        // Nothing is loaded here; open() or the caller must still point the view at a page.
        return v;
    }
}
