/*
 * Runs a two-stage swing meter. A marker rises and falls along an 80-segment power arc; then a
 * second marker sweeps down a 32-segment accuracy arc and must be stopped near its middle.
 * buildGeometry builds both arcs as quad strips and the base transform, and must run before the
 * other methods. update is called each frame: it consumes the fire key, advances the state
 * machine, then recolours every segment and moves the cursor triangle. renderBoard draws the arcs
 * in 3D, render_dialog draws the matching prompt text, and getPowerYPos and getAccuracyError
 * report the result.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

class PowerMeter {
   /**
    * States are listed in the order the meter passes through them; updateCursor and renderBoard
    * compare with < STATE_GOODSHOT_STOP, so the numeric order matters.
    */
   private static final int STATE_NONE = 0;
   private static final int STATE_INPLAY = 1;
   private static final int STATE_REBOUND = 2;
   private static final int STATE_GOODSHOT_BLINK = 3;
   private static final int STATE_GOODSHOT_STOP = 4;
   private static final int STATE_STOP = 5;
   private static final int STATE_HOLD = 6;
   private static final int STATE_FIXED = 7;
   private static final int STATE_END = 8;

   private static final int DIFFICULTY_EASY = 0;
   
   /**
    * Number of power segments, the top of pwmPos in whole segments, and the 100% point of
    * getPowerYPos.
    */
   private static final int PWM_HEIGHT = 80;
   private int state;
   /**
    * Frame counter reused by each state for timing and by the colour pulses.
    */
   private int counter;
   /**
    * Power marker speed in 16.16 fixed-point segments per frame; it is negative while the marker
    * falls.
    */
   private int pwmYSpd;
   private CourseScene parentScene;

   private Vector3D[] pwmVtx;
   private int[] pwmCol;
   private int[] pwmTri;
   private Vector3D[] accuracyVtx;
   private int[] accuracyCol;
   private int[] accuracyTri;
   // triangle pointing at the current meter position
   private int[] cursorTri;
   private int[] pwmLineCol = { 0xFFFF00 };
   private AffineTrans baseTrans;
   private boolean fixed;
   private boolean perfect;
   /**
    * 16.16 fixed-point power segment, from 0 to 80<<16.
    */
   private int pwmPos;
   /**
    * Levels >=1 slow the acceleration, >=2 widen the power window and mark band, >=3 add a pause
    * at the accuracy centre, and >=4 widen the accuracy window and target band.
    */
   private int difficulty;
   /**
    * Target power in percent; a negative value hides the mark band.
    */
   private int powerMark;
   /**
    * 16.16 fixed-point accuracy segment, from 0 to 32<<16; the target centre is segment 16.
    */
   private int accuracyPos;
   
   static Graphics3D g3 = GolfCanvas.renderer;
   static Effect3D effect = GolfCanvas.effects;
   static FigureLayout camera = GolfCanvas.camera;   
   static int[] normals_dummy = new int[1];
   static int[] texCoords_dummy = new int[1];

   /**
    * Scratch transform, rebuilt on each renderBoard call.
    */
   AffineTrans at = new AffineTrans();
   FigureLayout fl = new FigureLayout();
   
   final boolean isIdle() {      
      return state == STATE_NONE;
   }

   final boolean isFinished() {      
      return state == STATE_END;
   }

   final boolean isPulsing() {
      return state == STATE_GOODSHOT_STOP;
   }

   PowerMeter(CourseScene parent) {
      parentScene = parent;
   }

   final int buildGeometry() {
      pwmVtx = new Vector3D[PWM_HEIGHT*2+2];
      pwmCol = new int[PWM_HEIGHT];
      pwmTri = new int[PWM_HEIGHT*3*4];
      int d = -0;
      // Builds 81 pairs of inner (radius 80) and outer (radius 120) vertices, 30 angle units
      // apart, so the 80 quads span angles 0 to 2400.
      for (int i=0;i<=PWM_HEIGHT;++i) {
         int r = d;
         int sin = Util3D.sin(r);
         int cos = Util3D.cos(r);
         pwmVtx[i*2+0]   = new Vector3D();
         pwmVtx[i*2+0].x = PWM_HEIGHT*sin>>12;
         pwmVtx[i*2+0].y = PWM_HEIGHT*cos>>12;
         pwmVtx[i*2+0].z = 0;
         pwmVtx[i*2+1]   = new Vector3D();
         pwmVtx[i*2+1].x = ((PWM_HEIGHT*3/2)*sin)>>12;
         pwmVtx[i*2+1].y = ((PWM_HEIGHT*3/2)*cos)>>12;
         pwmVtx[i*2+1].z = 0;
         d+=30;
      }
      int n = 0;
      for (int i=0;i<PWM_HEIGHT;++i) {
         int k = i*2;
         pwmCol[i]     = 0x000000;
         // Each quad lists inner i, outer i, outer i+1, inner i+1, going around its edge in order.
         pwmTri[n++]   = pwmVtx[k+0].x; pwmTri[n++]   = pwmVtx[k+0].y; pwmTri[n++]   = pwmVtx[k+0].z;
         pwmTri[n++]   = pwmVtx[k+1].x; pwmTri[n++]   = pwmVtx[k+1].y; pwmTri[n++]   = pwmVtx[k+1].z;
         pwmTri[n++]   = pwmVtx[k+3].x; pwmTri[n++]   = pwmVtx[k+3].y; pwmTri[n++]   = pwmVtx[k+3].z;
         pwmTri[n++]   = pwmVtx[k+2].x; pwmTri[n++]   = pwmVtx[k+2].y; pwmTri[n++]   = pwmVtx[k+2].z;
      }
      
      accuracyVtx = new Vector3D[32*2+2];
      accuracyCol = new int[32];
      accuracyTri = new int[(32*3)*4];
      // The accuracy arc has 33 vertex pairs at radii 130 and 150, starting at angle 600 and
      // stepping 24; updateCursor uses the same 600 + 24 per segment mapping.
      d = 600;
      for (int i=0;i<=32;i++) {
         int r = d;
         int sin = Util3D.sin(r);
         int cos = Util3D.cos(r);

         accuracyVtx[i*2+0]   = new Vector3D();
         accuracyVtx[i*2+0].x = (PWM_HEIGHT*13/8*sin)>>12;
         accuracyVtx[i*2+0].y = (PWM_HEIGHT*13/8*cos)>>12;
         accuracyVtx[i*2+0].z = 0;

         accuracyVtx[i*2+1]   = new Vector3D();
         accuracyVtx[i*2+1].x = (PWM_HEIGHT*15/8*sin)>>12;
         accuracyVtx[i*2+1].y = (PWM_HEIGHT*15/8*cos)>>12;
         accuracyVtx[i*2+1].z = 0;
         d+=24;
      }
      n = 0;
      for (int i=0;i<32;i++) {
         int k = i*2;
         accuracyCol[i]    = 0x000000;
         accuracyTri[n++]   = accuracyVtx[k+0].x; accuracyTri[n++]   = accuracyVtx[k+0].y; accuracyTri[n++]   = accuracyVtx[k+0].z;
         accuracyTri[n++]   = accuracyVtx[k+1].x; accuracyTri[n++]   = accuracyVtx[k+1].y; accuracyTri[n++]   = accuracyVtx[k+1].z;
         accuracyTri[n++]   = accuracyVtx[k+3].x; accuracyTri[n++]   = accuracyVtx[k+3].y; accuracyTri[n++]   = accuracyVtx[k+3].z;
         accuracyTri[n++]   = accuracyVtx[k+2].x; accuracyTri[n++]   = accuracyVtx[k+2].y; accuracyTri[n++]   = accuracyVtx[k+2].z;
      }
      
      cursorTri = new int[9];
      setPowerMark(-1);
      setDifficulty(DIFFICULTY_EASY);

      AffineTrans at0 = new AffineTrans();
      at0.setIdentity();
      at0.m03 = 0;
      at0.m13 =-120;
      at0.m23 = 0;

      AffineTrans at1 = new AffineTrans();
      int th = -1500;
      at1.setIdentity();
      at1.rotationZ(th);

      AffineTrans at2 = new AffineTrans();
      int ph = 50;
      at2.setIdentity();
      at2.rotationY(ph);

      AffineTrans at3 = new AffineTrans();
      th = -675;
      at3.setIdentity();
      at3.rotationX(th);

      // The meter is placed by an offset of -25 in y, three rotations and an offset of -120 in y,
      // multiplied together in that order.
      baseTrans = new AffineTrans();
      baseTrans.setIdentity();
      baseTrans.m03 = 0;
      baseTrans.m13 =-25;
      baseTrans.m23 = 0;
      baseTrans.mul(at1);
      baseTrans.mul(at2);
      baseTrans.mul(at3);
      baseTrans.mul(at0);
      
      return 0;
   }
   
   final void reset() {
      pwmPos = 0;
      // 1024*2048 is 32<<16, one past the last accuracy segment, so no accuracy segment is lit
      // before the sweep.
      accuracyPos = 1024*2048;
      state = STATE_NONE;
      counter = 0;
   }

   final void setPowerMark(int percent) {
      powerMark = percent;                    
   }   

   final void setDifficulty(int diff) {
      difficulty=diff;
   }   
   
   final int getPowerYPos() {
      if (fixed)
         return powerMark;
      // Converts whole segments to percent: segment 40 gives 40*100/80 = 50.
      return ((pwmPos>>16)*100)/PWM_HEIGHT;
   }
   
   final int getAccuracyError() {
      if (perfect)
         return 0x0;
      // Each segment away from 16 adds 16: segment 16 gives 0, 15 gives 16, and 17 gives -16.
      return (16-(accuracyPos>>16))*256/16;
   }
   
   final void wrapCounter() {
      if (counter >= 8)
         counter = 0;
   }
      
   final void update() {
      boolean firePressed;
      
      // Both key bits are cleared after reading, so one press is handled only once.
      firePressed = (GolfCanvas.pressedKeys & 0x1010)!=0;
      GolfCanvas.pressedKeys&=~0x1010;
      
      switch (state) {
         case STATE_NONE: {
            if (firePressed) {
               pwmPos = 0;
               pwmYSpd = (1<<16);         
               fixed = false;
               perfect = false;
               state = STATE_INPLAY;
               counter = 0;
            } else
               counter++;
         } break;
         case STATE_INPLAY:{
            if (firePressed) {
               pwmYSpd = 0;
               counter = 0;
               // The shot counts as on-mark only when the power percent is within 3 (or 6) of
               // powerMark, exclusive.
               int markOffset = getPowerYPos()-powerMark;
               int window=3;
               if (difficulty>=2)
                  window=6;

               if (markOffset> -window && markOffset <window) {
                  state = STATE_GOODSHOT_BLINK;
               } else {
                  state = STATE_GOODSHOT_STOP;
               }
            }else{
               // Adds 1/10 of a segment per frame (1/20 at difficulty >=1), with a floor of one
               // segment per frame.
               pwmYSpd+=difficulty>=1?(1<<16)/20:(1<<16)/10;
               if (pwmYSpd < (1<<16))
                  pwmYSpd = (1<<16);
               pwmPos+=pwmYSpd;                                        
               
               // At the top the position is clamped, the speed is negated, and the marker starts
               // falling.
               if (pwmPos > (PWM_HEIGHT<<16)) {
                  pwmPos   = (PWM_HEIGHT<<16);
                  pwmYSpd = -pwmYSpd;
                  state = STATE_REBOUND;
                  counter = 0;
               }
            }
         } break;
         case STATE_REBOUND: {
            if (firePressed) {
               pwmYSpd = 0;
               counter = 0;
               
               int markOffset = getPowerYPos()-powerMark;
               int window=3;
               if (difficulty>=2) window=6;   

               if (markOffset> -window && markOffset <window) {
                  state = STATE_GOODSHOT_BLINK;
               } else {
                  state = STATE_GOODSHOT_STOP;
               }               
            } else {
               // The same positive acceleration shrinks the negative speed, and the clamp keeps it
               // at least one segment per frame downward.
               pwmYSpd+=difficulty>=1?(1<<16)/20:(1<<16)/10;
               if (pwmYSpd > -(1<<16))
                  pwmYSpd = -(1<<16);

               pwmPos+=pwmYSpd;               
               // If the marker falls back to 0 without a press, the meter returns to idle and no
               // shot is taken.
               if (pwmPos<0) {
                  pwmPos=0;
                  pwmYSpd=0;
                  state = STATE_NONE;
                  counter = 0;
               }
            }
         } break;         
         case STATE_GOODSHOT_BLINK: {        
            // The test runs before the increment, so the state lasts 17 updates.
            if (counter++ >= 16) {
               GolfCanvas.playSound(4,1,100,1);
               // Once set, getPowerYPos reports powerMark exactly.
               fixed = true;
               state = STATE_GOODSHOT_STOP;
               counter = 0;
            }
         } break;
         case STATE_GOODSHOT_STOP: {
            if (counter++ >= 8) {
               accuracyPos = 2048*1024;
               counter = 0;
               state = STATE_STOP;
            }
         } break;
         case STATE_STOP: {
            if (firePressed) {
               counter = 0;
               int error = getAccuracyError();                                
               // With the error in steps of 16, window 10 accepts only segment 16, while window 20
               // also accepts 15 and 17.
               int window = difficulty >= 4 ? 20 : 10;
               if (error>-window && error<window) {
                  GolfCanvas.playSound(4,1,100,1);
                  perfect = true;
                  state = STATE_HOLD;
               } else {
                  state = STATE_END;
               }
            } else {
               // At difficulty >=3 the marker waits one extra frame on segment 16 before moving
               // on.
               if (difficulty>=3 && accuracyPos>>16==16&&counter<1) {
                  counter++;
               }else{
                  accuracyPos -= (1<<16);
               }
               
               // The marker passed segment 0 with no press, so the shot ends without the perfect
               // flag.
               if (accuracyPos < 0) {
                  accuracyPos = 0;
                  counter = 0;
                  state = STATE_END;
               }
            }                        
         } break;
         case STATE_HOLD: {
            if (counter++ >= 16) {
               counter = 0;
               state = STATE_END;
            }
         } break;
         case STATE_END: {
         } break;
      }
      
      // Colours and the cursor are recomputed on every update, whatever the state.
      updatePowerColors();
      updateAccuracyColors();
      updateCursor();
   }

   private void updatePowerColors() {
      int ypos = pwmPos>>16;
      int markStart = 0;
      int markEnd = 0;
      
      if (powerMark>=0) {
         // With powerMark 50, markStart is 40. Easy mode marks segments 39 and 40, difficulty >=2
         // marks 38 to 41, and near the top the band is clamped to the last 2 or 4 segments.
         markStart = (powerMark*PWM_HEIGHT)/100;

         if (difficulty >= 2) {
            if (markStart >= PWM_HEIGHT-2) {
               markStart = PWM_HEIGHT-4;
               markEnd = PWM_HEIGHT;
            } else {
               markEnd = markStart+2;
               markStart-=2 ;             
            }             
         } else {
            if (markStart >= PWM_HEIGHT-1) {
               markStart = PWM_HEIGHT-2;
               markEnd = PWM_HEIGHT;
            } else {  
               markEnd = markStart+1;
               markStart-=1;
            }             
         }
      }
      
      for (int n=0;n<PWM_HEIGHT;++n) {
         int col = 0;
         // The red mark band overrides every other colour; segments at or above the marker are
         // unfilled.
         if (n>=markStart && n<markEnd) {
            col = 0xFF0000;
         }else if (n>=ypos) {
            if (state == STATE_NONE) {
               // Idle pulse: sin squared, scaled to at most 0xFF, gives a grey that breathes with
               // counter.
               int aL = Util3D.sin(counter<<7);
               int aS = (((aL)*(aL))>>16);
               if (aS>0xFF)
                  aS=0xFF;
               col = 0x10101*aS;               
            }
            if (state == STATE_GOODSHOT_BLINK) {
               int aL = Util3D.sin(counter<<6);
               int aS = (((aL)*(aL))>>17);            
               col = 0x10101*aS;               
            }
         }else{
            // Filled segments fade from yellow at segment 0 to red at segment 79; only green
            // changes.
            int i = (n<<16)/(PWM_HEIGHT-1);
            int i_i0 = 0x10000-i;
            int r = (redOf(0xFFFF00)*i_i0+redOf(0xFF0000)*i)>>16;
            int g = (greenOf(0xFFFF00)*i_i0+greenOf(0xFF0000)*i)>>16;
            int b = (blueOf(0xFFFF00)*i_i0+blueOf(0xFF0000)*i)>>16;
            if (state == STATE_GOODSHOT_BLINK) {
               int aL = Util3D.sin(counter<<6);
               // aS runs from 0 to 65536, so the blend swings between full white and the gradient
               // colour.
               int aS = (((aL)*(aL))>>8);
               
               r = (0xFF*(0x10000-aS)+r*aS)>>16;         
               g = (0xFF*(0x10000-aS)+g*aS)>>16;
               b = (0xFF*(0x10000-aS)+b*aS)>>16;
            }
            col = (r<<16)|(g<<8)|b;

         }
         pwmCol[n] = col;
      }
   }

   private void updateAccuracyColors() {
      int ta = 15;
      int tb = 17;
      
      int col = 0;
      
      if (difficulty >= 4) {
         ta = 14;
         tb = 18;               
      }
      
      for (int n=0;n<32;++n) {
         col = 0;
         if (state != STATE_HOLD && state != STATE_FIXED) {
            // Segments from the marker index upward are lit, so more light up as accuracyPos
            // falls.
            if (n>=(accuracyPos>>16)) {
               int c = n-(32*1/2);
               c = c < 0 ? -c : c;
               // Brightness falls off linearly with distance from segment 16: 0x0077FF at the
               // centre, 0x000077 at the ends.
               int i = (c<<16)/(32*1/2);
               int i_i0 = 0x10000-i;
               int c0 = 0x000077;
               int c1 = 0x0077FF;
               col = ((((redOf(c0)*i+redOf(c1)*i_i0)>>16)<<16)
                     |(((greenOf(c0)*i+greenOf(c1)*i_i0)>>16)<<8)
                     |(((blueOf(c0)*i+blueOf(c1)*i_i0)>>16)));                  
            }else{
               col=0;
            }
         } else {
            // In HOLD or FIXED every segment pulses grey instead.
            int aL = Util3D.sin(counter<<6);
            int aS = (((aL)*(aL))>>17);
            col = 0x10101*(aS);
         }
         
         // The target band's inner segments are drawn white, and its end segments are half white.
         if ((n>=ta&&n<=tb)) {
            if (n>=(ta+1)&&n<=(tb-1)) { 
               col = 0xFFFFFF;
            } else {
               // Masking the low bit of each channel before halving stops bits crossing channels;
               // adding 0x7F7F7F mixes in half white.
               col = ((col&0xFEFEFE) >> 1)+(0xFEFEFE>>1);                           
            }
         }
         
         accuracyCol[n] = col;
      }
   }

   private final void updateCursor() {
      int sin, cos;
      int th;
      int r;
      if (state<STATE_GOODSHOT_STOP) {
         // Uses the same 30 units per segment as the power arc, with the tip just outside the
         // outer radius. Segment 40 puts the tip at angle 1200 and the base at 1176 and 1224.
         th = (pwmPos>>16)*30;                     
         sin = Util3D.sin(th);
         cos = Util3D.cos(th);                  
         r = 122;
         cursorTri[0] = r*sin>>12; cursorTri[1] = r*cos>>12; cursorTri[2] = 0;
         r = 134;
         th+=24;
         sin = Util3D.sin(th);
         cos = Util3D.cos(th);                  
         cursorTri[3] = r*sin>>12; cursorTri[4] = r*cos>>12; cursorTri[5] = 0;
      } else {
         th = 600+(accuracyPos>>16)*24;                     
         sin = Util3D.sin(th);
         cos = Util3D.cos(th);                  
         r = 152;
         cursorTri[0] = r*sin>>12; cursorTri[1] = r*cos>>12; cursorTri[2] = 0;
         r = 164;
         th+=24;
         sin = Util3D.sin(th);
         cos = Util3D.cos(th);                  
         cursorTri[3] = r*sin>>12; cursorTri[4] = r*cos>>12; cursorTri[5] = 0;
      }
      // After the +24 step, subtracting 48 gives the second base point at th-24.
      th-=48;
      sin = Util3D.sin(th);
      cos = Util3D.cos(th);                  
      cursorTri[6] = r*sin>>12; cursorTri[7] = r*cos>>12; cursorTri[8] = 0;
   }   

   final void renderBoard(AffineTrans board_matrix) {
      // Nothing is drawn unless bit 0x100 of the HUD's visible flags is set.
      if ((parentScene.hud.getVisibleFlags() & 0x100) == 0)
         return;
      
      at.setIdentity();         
      // Board matrix, then the player transform, and baseTrans only while the player is not in
      // play.
      at.mul(board_matrix);
      at.mul(parentScene.currentPlayer.getTransform());
      if (!parentScene.currentPlayer.isInPlay())
         at.mul(baseTrans);                  
      
      camera.setAffineTrans(at);

      if (state < STATE_GOODSHOT_STOP) {
         g3.renderPrimitives(null, 0, 0, camera
               , effect, 
               67110944, PWM_HEIGHT, pwmTri, normals_dummy, texCoords_dummy, pwmCol);                              
         g3.renderPrimitives(null, 0, 0, camera
               , effect, 
               67110912, 32, accuracyTri, normals_dummy, texCoords_dummy, accuracyCol);
      } else {
         g3.renderPrimitives(null, 0, 0, camera
               , effect, 
               67110912, PWM_HEIGHT, pwmTri, normals_dummy, texCoords_dummy, pwmCol);
         // During STATE_GOODSHOT_STOP the accuracy arc switches its render flags on odd frames,
         // which makes it flash.
         if (state==STATE_GOODSHOT_STOP&&(counter&1)!=0) {
            g3.renderPrimitives(null, 0, 0, camera
               , effect, 
               67110944, 32, accuracyTri, normals_dummy, texCoords_dummy, accuracyCol);
         }else {
            g3.renderPrimitives(null, 0, 0, camera
               , effect, 
               67110912, 32, accuracyTri, normals_dummy, texCoords_dummy, accuracyCol);
         }
      }
      // The arcs already queued are submitted here, and the cursor is queued after them.
      g3.flush();
      
      g3.renderPrimitives(null, 0, 0, camera
            , effect, 
            50333696, 1, cursorTri, normals_dummy, texCoords_dummy, pwmLineCol);                   
   }

   final void render_dialog(Graphics g)   
   {
      if ((parentScene.hud.getVisibleFlags() & 0x100) == 0)
         return;
      g.setFont(GolfCanvas.fontBoldSmall);
      // Shows string 222 during power and rebound, 223 while the accuracy sweep runs, 225 when on
      // mark, and 226 on a perfect hit.
      if (state <= STATE_REBOUND)
         GolfCanvas.drawOutlinedText(g, 0xFF0000+0x0000, 0, GolfCanvas.getString(222), 40, 84, 20);

      if (state == STATE_GOODSHOT_STOP||state == STATE_STOP)
         GolfCanvas.drawOutlinedText(g, 0x00CCFF+0x0000, 0, GolfCanvas.getString(223), 4, 108, 20);

      if (state == STATE_GOODSHOT_BLINK)
         GolfCanvas.drawOutlinedText(g, 0xFFFFFF+0x0000, 0, GolfCanvas.getString(225), 88, 84, 17);

      if (state == STATE_HOLD)
         GolfCanvas.drawOutlinedText(g, 0xFFFFFF+0x0000, 0, GolfCanvas.getString(226), 88, 108, 17);
   }   
   
   private static final int redOf(int c) {
      return (c&0x00FF0000)>>16;
   }

   private static final int greenOf(int c) {
      return (c&0x0000FF00)>>8;
   }

   private static final int blueOf(int c) {
      return (c&0x000000FF);
   }   
}
