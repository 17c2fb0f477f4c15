/*
 * Creates a Scripting.Dictionary through late-bound calls and adds three fruit-price pairs. It
 * reads each price back by key and prints the count, the keys, the summed total and whether "pear"
 * exists. All variants and the dispatch come from one ComManager.
 */
import com.garrelio.connector.com.ComManager;
import com.garrelio.connector.com.ComUtil;
import com.garrelio.connector.com.Dispatch;
import com.garrelio.connector.com.Variant;

import java.util.Arrays;

/**
 * Fills a Scripting.Dictionary with prices and reads them back through late-bound calls.
 */
public class DictionaryExample {

	public static void main(String[] args) {
		ComManager comManager = new ComManager();
		try {
			Dispatch dictionary = ComUtil.createDispatch(comManager, "Scripting.Dictionary");
			String[] fruits = { "apple", "pear", "plum" };
			double[] prices = { 0.5, 0.75, 1.25 };
			for (int i = 0; i < fruits.length; i++) {
				// Add takes the key first, then the value; each fruit pairs with the price at the
				// same index.
				dictionary.invokeMethod("Add", new Variant[] {
						ComUtil.createVariant(comManager, fruits[i]), ComUtil.createVariant(comManager, prices[i]) });
			}
			double total = 0;
			for (String fruit : fruits) {
				// Reading Item by key returns the stored price, so total = 0.5 + 0.75 + 1.25 =
				// 2.5.
				total += dictionary.invokeGetter("Item", new Variant[] { ComUtil.createVariant(comManager, fruit) }).getDouble();
			}
			System.out.println("Items: " + dictionary.invokeGetter("Count").getInt());
			System.out.println("Keys: " + Arrays.toString(dictionary.invokeMethod("Keys").getSafeArray().getStringValues()));
			System.out.println("Total price: " + total);
			System.out.println("Has pear: " + dictionary.invokeMethod("Exists", new Variant[] {
					ComUtil.createVariant(comManager, "pear") }).getBoolean());
			dictionary.dispose();
		} finally {
			// This runs in finally, so the manager is disposed even when a call above throws.
			comManager.dispose();
		}
	}
}
