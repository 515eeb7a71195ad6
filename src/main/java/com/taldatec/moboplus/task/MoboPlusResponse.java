package com.taldatec.moboplus.task;

/**
 * 
 * @param <T> result 类型
 * @param <E> error 类型
 */
public class MoboPlusResponse<T, E> {
	/**
	 * true means resultData holds the outcome; false means errorData does. In these tasks the
	 * other field is left null.
	 */
	public boolean ok;
	public T resultData;
	public E errorData;	
}
