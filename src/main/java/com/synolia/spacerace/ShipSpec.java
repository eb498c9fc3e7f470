/*
 * Maps ship type indices to drawables and categories, and maps categories to laser drawables.
 */
package com.synolia.spacerace;

/**
 * Ship resources and category for a ship type.
 *
 */
class ShipSpec {
	
	public final int shipType;
	public final int configResId;
	final int shipCategory;
	final int laserResId;
	
	/**
	 * Only shipType depends on sector: every spec gets the ship3 config, category 6 and the laser
	 * drawable.
	 */
	public ShipSpec(int sector) {
		
		shipType = sector;
		
		this.configResId = R.xml.ship3;
		this.shipCategory = getShipCategory(0);
		this.laserResId = getLaserDrawable(shipCategory);
	}
	
	/**
	 * Types other than 0 to 2 give -1.
	 */
	public static int getShipDrawable(int type) {
		int shipResId = -1;
		
		switch (type) {
		
		case 0:
			shipResId = R.drawable.ship3;
			break;
			
		case 1:
			shipResId = R.drawable.ship3r;
			break;
			
		case 2:
			shipResId = R.drawable.ship3b;
			break;			
		}
		
		return shipResId;
	}
	
	private static int getShipCategory(int type) {
		
		int shipCat = -1;
		
		switch (type) {
		
		case 0:
		case 3:
			shipCat = 6;			
			break;
			
		case 1:
			shipCat = 7;
			break;
			
		case 2:
			shipCat = 8;
			break;			
		}
		
		return shipCat;
	}
	
	/**
	 * Only category 6 has a laser; categories 7, 8 and -1 give -1.
	 */
	private static int getLaserDrawable(int cat) {
		
		switch (cat) {
			
		case 6:
			return R.drawable.laser;
			
		default:
			return -1;
		}
	}

}
