package com.mellatra;

import com.mellatra.lawyer.law.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class SignInTest extends AppTest {
	@Test
	public void certifiedLawyerReachesMainScreen() {
		MainActivity main = signIn(LAWYER);
		settle(3000);
		System.out.println(texts(main.getWindow().getDecorView()));
		assertFalse(main.isFinishing());
	}
}
