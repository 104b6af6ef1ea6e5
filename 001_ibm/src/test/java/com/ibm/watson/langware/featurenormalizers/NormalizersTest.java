/*
 * Calls each feature normalizer's normalize method directly, with the language "en" and an array
 * of captured strings, and compares the returned text. The age and duration checks are computed
 * from LocalDate.now(), so their expected values change with the day the test runs. Lab levels,
 * lung drug combinations, sentiment arithmetic and date counts each get their own test.
 */
package com.ibm.watson.langware.featurenormalizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;

import com.ibm.dltj.featurenormalizers.CalculateAge;
import com.ibm.dltj.featurenormalizers.DurationNormalizer;
import com.ibm.watson.oncology.langware.sentiment.CustomSentimentMultiplication;
import com.ibm.watson.oncology.langware.sentiment.SentimentAddition;

/** The feature normalizers of 001, through their normalize calls. */
public class NormalizersTest {

	@Test
	public void labLevelsAreConvertedFromMicromolesWithOrWithoutUnit() throws Exception {
		// A bare 85.5 becomes 5.0 while a bare 4.5 is kept, so the assertions require a value
		// without a unit to be judged by its size. A value given in mg/dL is kept as it is.
		assertEquals("5.0", new BilirubinLevelNormalizer().normalize("en", new String[] { "85.5" }));
		assertEquals("5.0", new BilirubinLevelNormalizer().normalize("en", new String[] { "85.5", "\u03BCmol/L" }));
		assertEquals("4.5", new BilirubinLevelNormalizer().normalize("en", new String[] { "4.5" }));
		assertEquals("6.0", new BilirubinLevelNormalizer().normalize("en", new String[] { "6", "mg/dL" }));
		assertEquals("2.0", new CreatinineLevelNormalizer().normalize("en", new String[] { "176.8" }));
		assertEquals("1.5", new CreatinineLevelNormalizer().normalize("en", new String[] { "1.5" }));
	}

	@Test
	public void lungDrugsGiveTheKnownCombinationAmongThemOrNull() throws Exception {
		// Known combinations are comma separated, with the drugs inside each joined by slashes.
		// This string is the first array element and the found drugs follow it.
		String known = "Cisplatin/Pemetrexed,Carboplatin/Paclitaxel/Bevacizumab";
		LungDrugNormalizer normalizer = new LungDrugNormalizer();
		// Aspirin belongs to no combination and is ignored, and the found drugs may come in any
		// order; the lower-case bevacizumab below shows that letter case is ignored too.
		assertEquals("Cisplatin/Pemetrexed", normalizer.normalize("en", new String[] { known, "Pemetrexed", "Aspirin", "Cisplatin" }));
		assertEquals("Carboplatin/Paclitaxel/Bevacizumab",
				normalizer.normalize("en", new String[] { known, "bevacizumab", "Carboplatin", "Paclitaxel" }));
		// Cisplatin and Paclitaxel belong to different combinations and complete neither, so the
		// result is null.
		assertNull(normalizer.normalize("en", new String[] { known, "Cisplatin", "Paclitaxel" }));
	}

	@Test
	public void lungDrugsGiveTheKnownCombinationWithTheMostDrugs() throws Exception {
		String known = "Carboplatin,Cisplatin/Pemetrexed";
		// Both Carboplatin and Cisplatin/Pemetrexed are complete here; the two-drug combination
		// wins over the one-drug one.
		assertEquals("Cisplatin/Pemetrexed",
				new LungDrugNormalizer().normalize("en", new String[] { known, "Carboplatin", "Cisplatin", "Pemetrexed" }));
	}

	@Test
	public void sentimentsAreAddedAndMultiplied() {
		assertEquals("-12.0", new SentimentAddition().normalize("en", new String[] { "-15", "3" }));
		assertEquals("-45.0", new CustomSentimentMultiplication().normalize("en", new String[] { "-15", "3" }));
		// An unparsable number, or a single value, gives an empty result instead of an exception.
		assertEquals("", new CustomSentimentMultiplication().normalize("en", new String[] { "x", "3" }));
		assertEquals("", new SentimentAddition().normalize("en", new String[] { "-15" }));
	}

	@Test
	public void ageAndDurationAreCountedToToday() {
		LocalDate today = LocalDate.now();
		// The last part, 09, is read as a two-digit year of this century, and the age is the
		// difference in years only.
		assertEquals(String.valueOf(today.getYear() - 2009), new CalculateAge().normalize("en", new String[] { "11", "06", "09" }));
		// Unreadable parts give "0".
		assertEquals("0", new CalculateAge().normalize("en", new String[] { "", "null", "0" }));
		LocalDate then = LocalDate.of(2002, 9, 6);
		long days = ChronoUnit.DAYS.between(then, today);
		// The parts are month, day and a short year, as the LocalDate above shows; the result is
		// the number of days up to today.
		long got = Long.parseLong(new DurationNormalizer().normalize("en", new String[] { "09", "06", "2" }));
		assertEquals(days, got);
	}

	@Test
	public void durationWithAnUnreadableYearCountsFromThisYear() {
		LocalDate today = LocalDate.now();
		LocalDate then = LocalDate.of(today.getYear(), 1, 1);
		// An unreadable year falls back to the current year, so the count starts at the first day
		// of this year.
		long got = Long.parseLong(new DurationNormalizer().normalize("en", new String[] { "01", "01", "unknown" }));
		assertEquals(ChronoUnit.DAYS.between(then, today), got);
	}
}
