/*
 * Draws one animated insect sprite that wanders over an AbsoluteLayout. start() runs a background
 * thread that sleeps for timerTime, moves the double x/y position along the current rotation and
 * posts the result to moveHandler, which moves the layout params and steps the animation frame.
 * The moving, hand and stopped states are switched by both the thread and the handlers through the
 * shared fields flyStatus, timerTime and handlerRunCount, and setFlyParams picks a new heading
 * after a pause. The view must be given AbsoluteLayout params before start(), because the first
 * setLayoutParams call seeds the position.
 */
package com.peldevo.onscreen.asj;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.util.Random;

public class Fly extends ImageView {

	public static String FLAG_ADD_FLY = "add.fly.intent";
	public static String FLAG_REMOVE_FLY = "remove.fly.intent";
	public static String FLAG_LAST_FLY_REMOVED = "last.gly.removed";

	public final static String FLY_MOVE = "f1";
	public final static String FLY_MOVE_HANDES = "g1";
	public final static String FLY_STOPED = "Stopedf1";

	/**
	 * Sleep per tick in milliseconds for the moving and hand states; the PIC_COUNT values are how
	 * many frames each animation cycles through.
	 */
	public final static int FLY_MOVING = 10;
	public final static int FLY_MOVING_HANDES = 100;
	public final static int FLY_MOVE_PIC_COUNT = 6;
	public final static int FLY_MOVE_HANDES_PIC_COUNT = 5;
	public final static int FLY_TEMP_STOPPED = 2000;
	public int timerTime = FLY_MOVING;
	Context context;

	private double flyRotation = 0;
	/**
	 * fly can have f1 = gliding g1 = which gliding and iron handes Stopedf1 =
	 * stopped glide its temporary!!
	 */
	public String flyStatus = FLY_MOVE;

	/**
	 * here is show time while fly should temporarily stopped!
	 */
	public int flyTempStopped = FLY_TEMP_STOPPED;

	/**
	 * Position is kept as doubles so steps smaller than a pixel add up; -1 marks that no layout
	 * params have been received yet.
	 */
	public double x = -1;
	public double y = -1;

	public int width;
	public int height;
	private int dwidth = 0;
	private int dheight = 0;

	private int dCentreX;
	private int dCentreY;

	private int flyStep = 1;
	public int rotationChangeTimes = 0;
	public boolean isFlyShakeHandes = false;

	public Fly(Context context, int rotation, int dwidth, int dheight) {
		super(context);
		this.context = context;
		this.dwidth = dwidth;
		this.dheight = dheight;
		dCentreX = dwidth / 2;
		dCentreY = dheight / 2;
		setFlyRotation(rotation);
	}

	public Fly(Context context, AttributeSet attrs, int rotation, int dwidth, int dheight) {
		super(context, attrs);
		this.context = context;
		this.dwidth = dwidth;
		this.dheight = dheight;
		dCentreX = dwidth / 2;
		dCentreY = dheight / 2;
		setFlyRotation(rotation);
	}

	public Fly(Context context, AttributeSet attrs, int defStyle, int rotation, int dwidth,
			int dheight) {
		super(context, attrs, defStyle);
		this.context = context;
		this.dwidth = dwidth;
		this.dheight = dheight;
		dCentreX = dwidth / 2;
		dCentreY = dheight / 2;
		setFlyRotation(rotation);
	}

	private int getPicCount() {

		int retVal = FLY_MOVE_PIC_COUNT;
		// Both the stopped and hand states use the 5-frame count; only the moving state uses 6.
		if (!getFlyStatus().equals(FLY_MOVE))
			retVal = FLY_MOVE_HANDES_PIC_COUNT;

		return retVal;
	}

	private void setFlyParams() {

		// Inside the middle 80% of the screen the fly turns a random amount; near an edge it is
		// pointed at the centre. For example, dwidth 1000 gives a box from x 100 to 900.
		if (x > dwidth / 10 && x < dwidth - dwidth / 10
				&& y > dheight / 10 && y < dheight - dheight / 10) {

			Random rn = new Random();
			double rotationChange = rn.nextDouble();

			// nextDouble is in [0,1), so the turn is in [-60,60) degrees: 0 gives -60 and 0.5
			// gives 0.
			rotationChange = rotationChange * 120 - 60;

			setFlyRotation(getFlyRotation() + rotationChange);

		} else {

			// if there's in screen if positive x radius x belongs to [-90; 90]
			if (x > dCentreX) {
				// tg a = y/x a = arctg(y/x)
				double radians = Math.atan((y - dCentreY) / (x - dCentreX));
				// Math.toDegrees(radians) converts radian to degree
				radians = Math.toDegrees(radians);
				// To the right of the centre the heading points back left: with y at the centre,
				// atan gives 0 and the rotation is -180, so cos is -1 and x shrinks.
				setFlyRotation(-180 + radians);
			} else {
				// To the left of the centre, or exactly on it, the rotation becomes minus the
				// angle. For example, a point as far below the centre as it is left of it gives
				// 45, so the rotation is -45 and the fly moves right and up.
				double radians = Math.atan((y - dCentreY) / (dCentreX - x));
				radians = Math.toDegrees(radians);
				// if there's negative x radius x belongs to [90; 270]
				setFlyRotation(180 - radians - 180);
			}
		}
	}

	public int getFlyFootPosition() {
		return flyStep;
	}

	public double getFlyRotation() {
		return flyRotation;
	}

	public String getFlyStatus() {
		return flyStatus;
	}

	public void setFlyFootPosition(int flyStep) {

		StringBuilder str = new StringBuilder();

		// The shown frame is the step modulo count+1, with 0 lifted to 1, so frames run from 1 to
		// count. The stored step is reduced modulo count. With count 6, passing 6 shows frame 6
		// and stores 0, so the next +1 shows frame 1.
		int mStep = flyStep % (getPicCount() + 1);
		
		if (mStep == 0)
			mStep = 1;
		
		
		this.flyStep = mStep % getPicCount();

		str.append(getFlyStatus()).append("_").append(mStep);
		// if handes are stopped we should take the same picture with f1 widgth
		// concrete step
		if (getFlyStatus().equals(FLY_STOPED))
			str = new StringBuilder(FLY_MOVE).append("_").append(mStep);
		// The drawable is looked up by name. For example, status "g1" at step 3 gives "g1_3". The
		// stopped state reuses the moving frames.
		setBackgroundResource(context.getResources().getIdentifier(
				str.toString(), "drawable", context.getPackageName()));
	}

	public void setFlyMoveHandes() {
		setFlyStatus(FLY_MOVE_HANDES);
		timerTime = FLY_MOVING_HANDES;
		// Resetting the counter makes the hand state last 40 handler ticks at 100 ms each, about
		// four seconds.
		handlerRunCount = 0;
	}

	public void setFlyMoving() {
		setFlyStatus(FLY_MOVE);
		timerTime = FLY_MOVING;
	}

	public void setFlyRotation(double flyRotation) {
		// Only one 360 is added or taken away, so values already within -360..360 pass unchanged.
		// The view's rotation and the stored field stay equal.
		if (flyRotation > 360) {
			flyRotation = flyRotation - 360;
		} else if (flyRotation < -360) {
			flyRotation = flyRotation + 360;
		}

		setRotation((float) flyRotation);
		this.flyRotation = flyRotation;
	}

	public void setFlyStatus(String flyStatus) {
		this.flyStatus = flyStatus;
	}

	public void setFlyTempStopped() {
		setFlyStatus(FLY_STOPED);
		Random rn = new Random();
		
		// A pause tick lasts a random 50 to 849 ms.
		timerTime = rn.nextInt(800) + 50;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);

		// Only the first params, which come from addView, seed x, y and the size and attach the
		// tap listener. Later calls from setXY leave the double position alone, so rounding to int
		// on each move does not lose the fraction.
		if (x == -1 && y == -1) {

			this.setOnClickListener(listener);

			AbsoluteLayout.LayoutParams lParam = (AbsoluteLayout.LayoutParams) params;
			x = lParam.x;
			y = lParam.y;
			height = lParam.height;
			width = lParam.width;
		}

	}

	public void setXY(int x, int y) {
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width,
				height, x, y);
		setLayoutParams(lp);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			stop();

			AbsoluteLayout parent = (AbsoluteLayout) getParent();
			parent.removeView(Fly.this);
		}

	};

	private Thread flyMoveThread;

	public void start() {

		flyMoveThread = new Thread(new Runnable() {

			public void run() {

				// The loop ends only when an interrupt hits sleep. An interrupt that arrives
				// elsewhere leaves the flag set, so the next sleep throws at once.
				while (true) {

					boolean doThisRemaining = true;
					try {

						// The status read before sleeping decides whether this tick counts as a
						// pause tick.
						if (getFlyStatus().equals(FLY_STOPED))
							doThisRemaining = false;

						Thread.sleep(timerTime);

						if (!doThisRemaining) {
							rotationChangeTimes++;
							// Every third pause tick has a 1 in 3 chance of switching to the hand
							// state; otherwise the status stays stopped. Every other pause tick
							// asks the handler's thread for a new heading and resumes moving.
							if (rotationChangeTimes == 3) {
								rotationChangeTimes = 0;
								Random rn = new Random();
								int i = rn.nextInt(3);
								if (i == 0) {
									setFlyMoveHandes();
								}
							} else {
								setParamsHandler.sendEmptyMessage(0);
								setFlyMoving();
							}

						}

					} catch (InterruptedException e) {
						// stop() was called
						return;
					}

					if (getFlyStatus().equals(FLY_MOVE)) {
						// Each moving step is width/30 along the heading. For example, width 60 at
						// rotation 0 adds 2 px to x every 10 ms.
						x += width * Math.cos(Math.toRadians(getFlyRotation())) / 30f;
						y += height * Math.sin(Math.toRadians(getFlyRotation())) / 30f;
						Message msg = new Message();
						msg.arg1 = (int) x;
						msg.arg2 = (int) y;
						moveHandler.sendMessage(msg);
					} else {
						// Ticks that are not moving still post a message, so the handler keeps
						// advancing the frame.
						moveHandler.sendEmptyMessage(0);
					}
				}

			}
		});
		flyMoveThread.start();
	}

	public void stop() {

		if (flyMoveThread != null)
			flyMoveThread.interrupt();

	}

	/**
	 * A Handler made without a Looper argument binds to the Looper of the thread that builds the
	 * Fly. So heading changes and moves run there, not on flyMoveThread.
	 */
	Handler setParamsHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			setFlyParams();
			return true;
		}
	});

	int handlerRunCount = 0;

	Handler moveHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			if (getFlyStatus().equals(Fly.FLY_MOVE)) {
				setXY(msg.arg1, msg.arg2);
				setFlyFootPosition(getFlyFootPosition() + 1);
				handlerRunCount++;
				// After every 50 moves the fly pauses and goes back to its first frame.
				if (handlerRunCount % 50 == 0) {
					setFlyTempStopped();
					setFlyFootPosition(1);
				}
			} else {
				handlerRunCount++;
				setFlyFootPosition(getFlyFootPosition() + 1);
				// The counter is shared with the moving branch; only setFlyMoveHandes resets it to
				// 0.
				if (handlerRunCount % 40 == 0){
					setFlyMoving();
					
				}
				
			}
			return true;
		}
	});
}
