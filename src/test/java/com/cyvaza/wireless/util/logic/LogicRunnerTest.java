package com.cyvaza.wireless.util.logic;

import static org.junit.Assert.*;

import org.junit.Test;

import com.cyvaza.wireless.util.logic.annotation.FormulaRunCommand;

public class LogicRunnerTest {
	public static class Runner {
		@FormulaRunCommand
		public String num() { return "35"; }
		@FormulaRunCommand
		public String gender() { return "0"; }
		@FormulaRunCommand
		public String age() { return "16"; }
		@FormulaRunCommand
		public String live() { return "1"; }
		@FormulaRunCommand
		public String add(String a, String b) { return String.valueOf(Long.parseLong(a) + Long.parseLong(b)); }
		@FormulaRunCommand
		public String join(String a, String b) { return a + "+" + b; }
	}

	private static void check(boolean expected, String... exprs) {
		for (String e : exprs)
			assertEquals(e, expected, LogicRunner.compute(e, null));
	}

	@Test
	public void formulas() {
		check(false, "1>=1&true=true&(2>=18|(1=1&2=1))", "(true|(true))&false", "true|false&false");
		check(true, "false&true|true", "!(1=2)&true", "1!=2", "2<>1", "1=>1", "1==1");
		check(false, "(1=1)&!(2=2)", "1!=1", "1<>2");
		check(true, "10>9.5", "01=1", "1.0=1", "-1<0", "abc<abd", "a b=a b", "null=null", "x>null", "true", "TRUE");
		check(false, "x=null", "1", "x", "", "!true");
		check(true, "!false");
	}

	@Test
	public void formulasWithRunner() {
		RunFormula r = new RunFormula();
		r.addFormulaRunner(new Runner());
		assertTrue(LogicRunner.compute("${num}>=30&${gender}=0&(${age}>=18|(${age}=16&${live}=1))", r));
		assertFalse(LogicRunner.compute("{num}>=30&{gender}=0&({age}>=18|({age}=16&{live}=1))", r));
		assertTrue(LogicRunner.compute("@{add[1,2]}=3", r));
		assertTrue(LogicRunner.compute("@{num}>@{age}", r));
		assertNotNull(LogicRunner.getLogic("1=1"));
	}

	@Test
	public void templates() {
		RunFormula r = new RunFormula();
		r.addFormulaRunner(new Runner());
		assertEquals("n=35, a=16", r.runFormula("n=@{num}, a=${age}"));
		assertEquals("36", r.runFormula("@{add[1,@{num}]}"));
		assertEquals("a+b,c", r.runFormula("@{join[a,b,c]}"));
		assertEquals("cost $5 @x", r.runFormula("cost $5 @x"));
		assertNull(r.getErrorMsg());
		assertEquals("", r.runFormula("@{nosuch}"));
		assertTrue(r.getErrorMsg(), r.getErrorMsg().startsWith("nosuch|null|无此命令定义"));
		r.recycle();
		assertNull(r.getErrorMsg());
	}
}
