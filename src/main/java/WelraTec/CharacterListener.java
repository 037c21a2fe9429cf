package WelraTec;

/**
 * Told of runs of characters.
 */
public interface CharacterListener {

	void onCharacters(int charCount, String data);
}
