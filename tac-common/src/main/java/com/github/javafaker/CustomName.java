package com.github.javafaker;

/**
 * The name provider exposed to expressions as generate:genderName(). It lives in Faker's package
 * because Name's constructor is not public. Faker resolves the #{male_first_name} and
 * #{female_first_name} directives of Name's first names through methods of this class (its own
 * class name finds no data keys), so firstName() and name() work here as they do on Name.
 */
public class CustomName extends Name {

	private final Faker faker;

	public CustomName(Faker faker) {
		super(faker);
		this.faker = faker;
	}

	public String maleFirstName() {
		return faker.fakeValuesService().resolve("name.male_first_name", this, faker);
	}

	public String femaleFirstName() {
		return faker.fakeValuesService().resolve("name.female_first_name", this, faker);
	}
}
