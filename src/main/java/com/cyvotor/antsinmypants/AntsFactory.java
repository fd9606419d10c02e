/*
 * Builds ants with random timing, heading, speed and position inside a maxX by maxY area centred
 * on the origin. Each call returns a new Ant and raises the shared z value by 0.01, so later ants
 * get a higher posZ.
 */
package com.cyvotor.antsinmypants;

import java.util.Random;

public class AntsFactory {
	private static final float pi2 = (float) (Math.PI * 2);
	private float maxX, maxY, zOrder;
	private Ant ant;
	private Random rand = new Random();
	private float speedMin = 0.003f, speedMax = 0.006f;

	AntsFactory(float x, float y) {
		maxX = x;
		maxY = y;
		zOrder = 0f;
	}

	public Ant getAnt() {
		ant = new Ant();
		ant.size = 1f;
		ant.turnDuration = rand.nextInt(500) + 500;
		ant.nextTurnAt = rand.nextInt(1000) + 500;// turn in every 0.5-1.5 seconds
		ant.timeForStop = 0;
		ant.stopTime = rand.nextInt(3000); //stop at 0-3 seconds
		
		ant.angle = rand.nextFloat() * pi2;

		ant.speed = speedMin + rand.nextFloat() * (speedMax - speedMin);
		ant.speedX = (float) (ant.speed * Math.cos(ant.angle));// x value of vector
		ant.speedY = (float) (ant.speed * Math.sin(ant.angle));// y value of vector

		// 20 degrees in radians divided by speed and by turnDuration, e.g. 0.349 / 0.004 / 1000
		// gives about 0.087.
		ant.turnRadius = (float) (20 * Math.PI / 180f) / (ant.speed) / ant.turnDuration;

		ant.waitForMove = false;
		ant.waitingForMove = 0;
		ant.maxWaitingForMove = 3000;
		ant.moveHead = true;

		ant.texId = 0;

		// Uniform in [-maxX/2, maxX/2), and likewise for Y.
		ant.posX = -maxX / 2f + maxX * rand.nextFloat();
		ant.posY = -maxY / 2f + maxY * rand.nextFloat();
		ant.posZ = zOrder;
		
		ant.nextDirIsRight = rand.nextFloat() < 0.5f; //0.5f turn rate, 0.5 turning right, 0.5 turning left

		zOrder += 0.01f;
		return ant;
	}
}
