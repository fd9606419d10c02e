package com.cyvotor.antsinmypants;

/**
 * Mutable state of one ant, filled in by AntsFactory. Time values are in milliseconds.
 */
public class Ant {
	public float posX, posY, posZ;
	public float speedX, speedY; // vector
	public float speed;
	public float direction;

	public int texId;

	public float angle;
	public int maxWaitingForMove;
	public int stopTime;
	public float turnRadius;

	public int timeForStop;
	public int timeElapsed;
	public int waitingForMove;
	public int turnDuration;
	public int nextTurnAt; // timer-elapsed have to be equal with turnAt in
							// order to turns
	public boolean nextDirIsRight; // direction of next turn

	public float size;
	
	/**
	 * moveHead and waitForMove step the head-then-body movement described here.
	 */
	public boolean moveHead;	//first we move head and wait for movement, after pulling body which bodysize is 90% ofsize
	public boolean waitForMove;
}
