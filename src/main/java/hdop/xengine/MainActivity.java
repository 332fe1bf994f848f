/*
 * Animates a single-cylinder engine on a custom view and prints its measured turn rate, alongside
 * a menu, a settings screen and a help screen. A Handler-driven Runnable invalidates the view at
 * an interval derived from gas, and each onDraw advances the crank by 18 degrees, so one turn
 * takes 20 frames. When the crank returns to its start angle, the elapsed time becomes an rpm
 * sample in a moving-average ring buffer, and the buffer's mean is drawn under the engine. The
 * menu field records which screen is showing. BACK, MENU and list clicks switch screens, and
 * leaving settings stores gas and averaging in preferences and zeroes the average.
 */
package hdop.xengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

// Модель двигателя: анимация и расчёт об/мин
// Главное Activity

public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
	
    /**
     * Microsecond timestamp of the frame that began the current turn; it is 0 until the first turn
     * is timed.
     */
    long start;
    /**
     * Speed setting, held in 10..100 by get_settings and the volume keys; it sets the timer delay.
     */
    int gas;  
    /**
     * Number of ring slots in use, 1..10, which must not exceed the length of mabuf.
     */
    int averaging;   
    /**
     * masum is the running sum of the first averaging entries of mabuf, and malru is the slot the
     * next sample overwrites.
     */
    int masum, malru, mabuf[] = new int[10];
    /**
     * Flipped once per full turn; onDraw fills the cylinder red or gray according to it, so
     * consecutive turns alternate colours.
     */
    boolean phase;
    /**
     * Screen currently shown: 0 for the engine view, otherwise one of the *_ID constants.
     */
    int menu;
    
    ArrayAdapter<String> menuAdapter;
    ListView menuList;    
    AlertDialog.Builder dialogBuilder;    
    EditText Gas, Averaging;
	xView engineView;
    
    Handler handler = new Handler();
    Paint textPaint = new Paint();
    Paint blackPaint = new Paint();
    Paint bluePaint = new Paint();
    Paint redPaint = new Paint();
    Paint magentaPaint = new Paint();
    Paint darkGrayPaint = new Paint();
    Paint greenPaint = new Paint();
    Paint yellowPaint = new Paint();
    
    /**
     * Crank angle in degrees, stepped by 18 from -180 up to 162 and then wrapped. Timing relies on
     * it equalling -180.0 exactly, which holds because whole-number steps are exact in double.
     */
    double crankAngle = -180.0; 

    static final int MENU_ID = 1;
    static final int RESET_SETTINGS_ID = 2;
    static final int SETTINGS_ID = 3;    
    static final int HELP_ID = 4;
    
    // Главное меню
    void show_menu(){
    	menu = MENU_ID;
	    this.setContentView(R.layout.menu); 		
		menuList = (ListView) findViewById(R.id.menu);  	
    	// The shared adapter is cleared before refilling so repeated visits do not duplicate
    	// items; the exit entry has no id and reaches the default case in onItemClick.
    	menuAdapter.clear();	
    	menuAdapter.add(getString(R.string.reset_settings));
    	menuAdapter.add(getString(R.string.settings));
    	menuAdapter.add(getString(R.string.help));
    	menuAdapter.add(getString(R.string.exit));
    	menuList.setAdapter(menuAdapter);
    	menuList.setOnItemClickListener(this);	
    }	    
    
    /**
     * Maps a clicked item's text back to an id by comparing it with the same string resources
     * show_menu used; the exit text, or any unmatched text, gives 0.
     */
    int check_menu(String item){
    	if (item.equals(getString(R.string.reset_settings))) 
    		return RESET_SETTINGS_ID;
    	else if (item.equals(getString(R.string.settings))) 
    		return SETTINGS_ID;
    	else if (item.equals(getString(R.string.help))) 
    		return HELP_ID;
    	return 0;
    }    
    
   // Окно установок
    void settings_screen(){
    	menu = SETTINGS_ID;
		this.setContentView(R.layout.settings); 		
		Gas = (EditText) findViewById(R.id.gas);
		Gas.setText(String.valueOf(gas));
		Averaging = (EditText) findViewById(R.id.averaging);
		Averaging.setText(String.valueOf(averaging));		
    }
    
    // Чтение установок
    void get_settings(){
		// A field that does not parse keeps its previous value.
		try {
			gas = Integer.valueOf(Gas.getText().toString());
		} catch (Exception e) {  			 
		}
		try {
			averaging = Integer.valueOf(Averaging.getText().toString());						
		} catch (Exception e) {  			 
		}
		// Ограничение диапазонов ввода	
		if (gas < 10)
			gas = 10;
		else if (gas > 100)
			gas = 100;	
		if (averaging < 1)
			averaging = 1;
		else if (averaging > 10)
			averaging = 10;	
    }
    
    // Чтение и запись установок
    void read_settings(){
        // The defaults 50 and 5 apply only when a key was never saved or was cleared by the reset
        // dialog.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);  
        gas = pref.getInt("gas", 50);
        averaging = pref.getInt("averaging", 5);
    }
    
    void save_settings(){
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("gas", gas);
        editor.putInt("averaging", averaging);        
        editor.commit();       
    }
    
    // Очередной отсчет об/мин с усреднением
    void addSample(int rpm){
		// The ring update keeps masum equal to the window sum without re-adding every slot. For
		// example, with averaging 3, slots [100,120,110] and malru 0, a sample of 130 gives masum
		// 330-100+130=360 and malru 1.
		masum -= mabuf[malru]; 
		mabuf[malru] = rpm;  
		masum += rpm; 
		malru++; 
		// Wrapping at averaging rather than at the array length confines the window to the
		// configured size.
		if (malru >= averaging) 
			malru = 0;		
    }
    
    void xdrawRect(int x, int y, int w, int h, Paint color, Canvas cvs){
    	cvs.drawRect(x, y, x + w, y + h, color );
    }
    
    void xdrawArc(int x, int y, int w, int h, int a, int s, Paint color, Canvas cvs){
		RectF rec = new RectF(x, y, x + w, y + h);
		// Angles are negated because Canvas measures them clockwise, while callers pass
		// counter-clockwise degrees. useCenter true draws filled pie shapes, and 0 with 360 gives
		// a full disc.
		cvs.drawArc(rec, -a, -s, true, color);
    }
    
    class xView extends View {
	    public xView(Context context) {
	        super(context);
	        setFocusable(true);
	    }
	
	    // Рисование двигателя и вывод об/мин
	    @Override public void onDraw(Canvas canvas) {
    		double xc, yc, x, y;  
			int W, H, k, a, b, r, h;  
			long t;

			H = getHeight();
			W = getWidth();
			k = Math.min(W, H);	
			
			// The crank pin moves on a circle of radius 0.1k around (0.5k, 0.7k). At -180 degrees
			// sin is 0 and cos is -1, so the pin sits at (0.5k, 0.6k), the top of its travel.
			xc = Math.sin((x = ((Math.PI * crankAngle) / 180D))) * k / 10D + 0.5D * k;
			yc = Math.cos(x) * k / 10D + 0.7D * k;		
			
			x = k / 2;
			// The piston pin stays 0.3k above the crank pin, so it moves between 0.3k and 0.5k
			// down the view.
			y = yc - 0.3D * k;
			textPaint.setTextSize(0.062F * W);
			b = (int)(0.02D * k);
			h = (int)(0.28D * k);
			r = (int)(0.3D * k);
			
			// A turn is timed from the frame drawn at the start angle to the next one, 20 frames on.
			if (crankAngle == -180D){
				// t is the microseconds since the last timed frame. At gas 50 the delay is 50 ms,
				// so 20 frames take about 1 s, and 60000000/1000000 gives about 60 rpm.
				t = System.nanoTime() / 1000 - start;
				// On the first pass start is 0, so the frame only records a timestamp; the t check
				// avoids dividing by zero.
				if (start != 0 && t != 0)
					addSample((int)(60000000 / t));
				// Adding t sets start to the current time without a second clock read.
				start += t;
			}

			xdrawRect((int)(0.35D * k), r, r, b, magentaPaint, canvas);
			xdrawRect((int)(0.35D * k), (int)(0.35D * k), r, b, magentaPaint, canvas);
			xdrawRect((int)(0.35D * k), (int)(0.4D * k), r, b, magentaPaint, canvas);
			xdrawRect((int)(0.42D * k), (int)(0.24D * k), (int)(0.16D * k), (int)(0.5D * k), magentaPaint, canvas); 
			xdrawRect((int)(0.43D * k), (int)(0.25D * k), (int)(0.14D * k), (int)(0.5D * k), blackPaint, canvas);

			// The cylinder space above the piston is coloured by phase, so its colour alternates
			// from turn to turn.
			if (phase)
				xdrawRect((int)(0.435D * k), (int)(0.25D * k), (int)(0.13D * k), (int)(y - 0.21D * k), darkGrayPaint, canvas);
			else
				xdrawRect((int)(0.435D * k), (int)(0.25D * k), (int)(0.13D * k), (int)(y - 0.21D * k), redPaint, canvas);
			xdrawRect((int)(0.435D * k), (int)(y - 0.05D * k), (int)(0.13D * k), (int)(0.1D * k), bluePaint, canvas);
			xdrawRect((int)(0.435D * k), (int)(y - 0.045D * k), (int)(0.13D * k), (int)(0.01D * k), yellowPaint, canvas);
			xdrawArc((int)(x - 0.15D * k), (int)(0.55D * k), r, r, 0, 360, magentaPaint, canvas);			
			xdrawArc((int)(x - 0.14D * k), (int)(0.56D * k), h, h, 0, 360, blackPaint, canvas);
			r = (int)(0.03D * k);
			xdrawArc((int)(x - 0.015D * k), (int)(y - 0.015D * k), r, r, 0, 360, yellowPaint, canvas);
			h = (int)(0.2D * k);
			// The green sector spans 120 degrees beginning 30 degrees past the crank angle, so it
			// turns with the crank.
			a = (int)(crankAngle + 30D);
			xdrawArc((int)(x - 0.1D * k), (int)(0.6D * k), h, h, a, 120, greenPaint, canvas);
			h = (int)(0.05D * k);
			xdrawArc((int)(x - 0.025D * k), (int)(0.675D * k), h, h, 0, 360, bluePaint, canvas);
			canvas.drawLine((int)xc, (int)yc, (int)x, (int)y, yellowPaint);
			canvas.drawLine((int)xc, (int)yc, (int)x, (int)(0.7D * k), yellowPaint);	
			// Because the angle advances after drawing, the frame at 162 degrees is the last of a
			// turn; reaching 180 wraps to -180 and flips phase.
			if ((crankAngle += 18D) >= 180D){
				crankAngle = -180D;
				phase = !phase; 
			}			
			// Until averaging samples have arrived, the empty slots count as zero, so the shown
			// value climbs over the first turns.
			canvas.drawText(String.format(getString(R.string.info), masum / averaging, gas), (int)x, 0.75F * H, textPaint);
		}
    }
    
    // Обработка нажатия клавиши
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    		// Уменьшение (-) частоты вращения
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    			// Volume keys nudge gas by one within 10..100 and are consumed so the system
    			// volume does not change.
    			if (gas > 10) 	
    				gas--;  				
    			return true; 
    		// Увеличение (+) частоты вращения
    		case KeyEvent.KEYCODE_VOLUME_UP:
    			if (gas < 100) 	
    				gas++;   				
    			return true;  
	    	default: 
	    		return false;  
    	}    	
    }  

    
    // Обработка отпускания клавиши
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	switch (keyCode){ 
	    	case KeyEvent.KEYCODE_VOLUME_UP:
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    		return true;
    		case KeyEvent.KEYCODE_MENU:
    			// From the engine view or the main menu, MENU acts as BACK; on other screens it is
    			// consumed with no effect.
    			if ((menu != 0) && (menu != MENU_ID))    				
    				return true;
    			// далее как BACK
    		case KeyEvent.KEYCODE_BACK:    			
    			// menu == 0 means the engine view is showing; BACK there opens the main menu, and from
    			// any other screen returns to the engine view.
    			if (menu != 0) {
    				// Settings are read back only when leaving the settings screen and are then
    				// stored. The ring is zeroed so that the new window size starts from an empty
    				// average.
    				if (menu == SETTINGS_ID) {
		    			get_settings();	
		    			save_settings();
		    			// очистка усреднения
				    	for (malru = 0; malru < averaging;)
				    		mabuf[malru++] = 0;
				    	malru = masum = 0;
    				}
	    			setContentView(engineView);
			    	menu = 0;
		    	} else
		    		show_menu();
    			return true;    			  			
    	}
    	return false;    	
    }    
    
    // Обработка выбора меню
    @Override 
    public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
            long id) {
        String item = ((TextView)itemClicked).getText().toString();
        switch (check_menu(item)){
        	case RESET_SETTINGS_ID:
    			// The dialog clears preferences and closes the activity only when OK is pressed;
    			// the engine view is restored behind it at once.
    			dialogBuilder.show();  			
    			setContentView(engineView);
    			menu = 0;	
  				break;
        	case SETTINGS_ID: 
			    settings_screen();			    	
			    break;
        	case HELP_ID:
        		menu = HELP_ID;
        		setContentView(R.layout.help);
  				break;
        	// Exit, and any item text check_menu does not match, closes the activity.
        	default:
        		finish();
        }
    }
	
    // Создание экрана
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are loaded before the view and timer exist, so the first frames use the stored
        // gas.
        read_settings();

        engineView = new xView(this);
        setContentView(engineView);   
        
        // Сброс установок
        dialogBuilder = new AlertDialog.Builder(this);
        // The adapter is created once here and refilled by each show_menu call.
        menuAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1); 
        dialogBuilder.setMessage(getString(R.string.set_defaults_and_exit));
        dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) { 	
        		getPreferences(MODE_PRIVATE).edit().clear().commit();
        		finish();	
			}
		});
        
        // Краска для текста
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Краски для рисунка двигателя
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(Color.BLACK);
        bluePaint.setAntiAlias(true);
        bluePaint.setColor(0xFF0000AA);
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        magentaPaint.setAntiAlias(true);
        magentaPaint.setColor(0xFFAA00AA);
        darkGrayPaint.setAntiAlias(true);
        darkGrayPaint.setColor(0xFFAAAAAA);
        greenPaint.setAntiAlias(true);
        greenPaint.setColor(0xFF00AA00);
        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);     
    }      
    
    @Override
    public void onResume() {
        super.onResume();
        // Calling run directly starts the loop: it removes any pending post, schedules the next
        // one and redraws.
        timer.run();
    }

    // Таймер
    Runnable timer = new Runnable() {
	    public void run() { 
	        handler.removeCallbacks(timer);
	        // The delay is 5000/gas-50 ms in integer arithmetic: 450 ms at gas 10, 50 ms at gas 50
	        // and 0 at gas 100.
	        handler.postDelayed(timer, 5000 / gas - 50);
	        engineView.invalidate();
	    }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops redrawing while the activity is paused; onResume restarts
        // it.
        handler.removeCallbacks(timer);
    }
    
}
