package com.evrivo.almawrid.arabic_english;

import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ordered pair of languages. equals compares the Language references with ==.
 */
public final class Direction {
	private Language from;
	private Language to;
	
	/**
	 * Create a Direction object from a short form string.
	 */
	public Direction(String shortForm){
		if (shortForm.length() == 5) {			// Two-letter codes with separator
			this.from = Language.fromCode(shortForm.substring(0, 2));
			this.to = Language.fromCode(shortForm.substring(3, 5));
		} else if (shortForm.length() == 8) {	// Short form that contains no separator
			this.from = Language.fromShortName(shortForm.substring(0, 4));
			this.to = Language.fromShortName(shortForm.substring(4, 8));
		} else if (shortForm.length() == 9) {	// Short form with separator
			this.from = Language.fromShortName(shortForm.substring(0, 4));
			this.to = Language.fromShortName(shortForm.substring(5, 9));
		}
	}
	
	/**
	 * Create a Direction object with the specified languages.
	 */
	private Direction(Language from, Language to){
		this.from = from;
		this.to = to;
	}
	
	/**
	 *  Create a Direction object with languages specified by codes.
	 */
	public Direction(int langFromCode, int langToCode){
		from = Language.fromCode(langFromCode);
		to = Language.fromCode(langToCode);
	}
	
	/**
	 * Create a Direction object with languages specified by codes.
	 */
	public Direction(String langFromCode, String langToCode){
		from = Language.fromCode(langFromCode);
		to = Language.fromCode(langToCode);
	}
	

	/**
	 * Returns short string representation of this direction that can be displayed.
	 */
	public final String getFormForEnterWordScreen(){
		return from.getFormForEnterWordScreen() + "-" + to.getFormForEnterWordScreen();
	}
	
	/**
	 * Returns short string representation of this direction that can be stored.
	 */
	public final String getShortForm(){
		return from.getShortForm() + "-" + to.getShortForm();
	}

	/**
	 * Returns string representation of this direction for list of directions.
	 */
	public final String getMediumForm(){
		return from.getMediumForm() + "-" + to.getMediumForm();
	}
	
	/**
	 * Returns full (literal) string representation of this direction.
	 */
	public final String getFullForm(){
		return from.getFullForm() + "-" + to.getFullForm();
	}
	
	/**
	 *  Returns a direction with the same languages but in the opposite direction.
	 */
	public final Direction getInvertedDirection(){
		return new Direction(to, from);
	}
	
	/**
	 * Stores direction to a data output stream.
	 */
	public final void save(DataOutputStream dos) throws IOException{
		from.save(dos);
		to.save(dos);
	}
	
	/**
	 * Stores direction into preferences under the specified index of direction
	 */
	public final void saveToXml(SharedPreferences.Editor editor, int id) {
		from.saveToXml(editor, id, "From");
		to.saveToXml(editor, id, "To");
	}
	
	/**
	 * Creates a direction from a data input stream.
	 */
	public static Direction load(DataInputStream dis) throws IOException{
		return new Direction(Language.load(dis), Language.load(dis));
	}
	

	/**
	 * Creates a direction from preferences under the specified index of direction
	 */
	public static Direction loadFromXml(SharedPreferences prefs, int id) {
		return new Direction(Language.loadFromXml(prefs, id, "From"), Language.loadFromXml(prefs, id, "To"));
	}

	public Language getFromLang() {
		return from;
	}

	public Language getToLang() {
		return to;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Direction) {
			Direction d = (Direction) object;
			if (d.getFromLang() == from && d.getToLang() == to)
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return getShortForm().hashCode();
	}
	
	@Override
	public String toString() {
		return getMediumForm();
	}
}
