/*
 * One constant only; its ordinal, 0, is the int that AudioService stores as playerType.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

/**
 * How tracks are played: STREAM plays them through the app's AudioService.
 */
public enum PlayerType {
	STREAM
}
