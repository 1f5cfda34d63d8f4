package patcher;

/**
 * 
 * wrapper for a game title which also maintains the game code
 * 
 */
final class GameTitle implements Comparable {
	
	// the game code; its fourth character gives the region
	final String code;
	
	// the name of the game with the region appended (e.g. " (USA)")
	private final String title;
	
	GameTitle(String originalCode, String originalTitle) {
		code = originalCode;
		// Codes shorter than 4 characters get no region suffix.
		if(originalCode.length() < 4)
			title = originalTitle;
		else
			switch(originalCode.charAt(3)) {
			case 'P':
				title = originalTitle + " (EUR)";
				return;
			case 'D':
				title = originalTitle + " (DE)";
				return;
			case 'F':
				title = originalTitle + " (FR)";
				return;
			case 'I':
				title = originalTitle + " (IT)";
				return;
			case 'S':
				title = originalTitle + " (ES)";
				return;
			case 'E':
				title = originalTitle + " (USA)";
				return;
			default:
				title = originalTitle;
			}
	}
	
	@Override
	public final String toString() {
		return title;
	}
	
	@Override
	public final int compareTo(Object o) {
		// Sorts by the displayed title including its region suffix; anything other than a
		// GameTitle throws ClassCastException.
		return title.compareTo(((GameTitle) o).title);
	}
	
}
