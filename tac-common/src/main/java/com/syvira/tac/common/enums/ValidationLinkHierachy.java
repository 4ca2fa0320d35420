/*
 * Orders the levels a validation can be linked at, numbered from 0 for transaction to 3 for test
 * case step.
 */
package com.syvira.tac.common.enums;

public  enum  ValidationLinkHierachy {

     TRANSACTION_LEVEL(0), TESTDATA_LEVEL(1), SCENARIO_STEP_LEVEL(2), TESTCASE_STEP_LEVEL(3);
     private int hierachy;
     private ValidationLinkHierachy(int hierachy){
        this.hierachy=hierachy;
     }

     public int getHierachy(){
         return hierachy;
     }
}
