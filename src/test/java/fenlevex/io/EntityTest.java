/*
 * Checks that setString on a char field stores the first character of the text, and the zero
 * character when the text is empty.
 */
package fenlevex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EntityTest
{
	public static class Item extends Entity
	{
		private static final long serialVersionUID = 1L;
		public char grade = 'x';
	}

	@Test
	void aCharFieldTakesTheFirstCharacter() throws Exception
	{
		Item item = new Item();
		item.setString("grade", "\u00e9t\u00e9");
		assertEquals('\u00e9', item.grade);
		item.setString("grade", "");
		assertEquals('\0', item.grade);
	}
}
