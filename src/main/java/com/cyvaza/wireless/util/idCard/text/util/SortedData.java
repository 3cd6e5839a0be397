/*
 * Pairs a key with an integer count and orders pairs by that count in ascending order. addNum
 * accumulates onto the count. A null argument to compareTo makes this object compare as the larger
 * one, because it returns 1.
 */
package com.cyvaza.wireless.util.idCard.text.util;

/**
 * 排序数据
 */
public class SortedData<E> implements Comparable<SortedData<E>> {
   public SortedData(){};
   public SortedData(E key,int num){
       this.setKey(key);
       this.setNum(num);
   }
   private E key;
   private int num;
   public E getKey(){
       return key;
   }
   public int getNum(){
       return num;
   }
   public void setKey(E key){
       this.key = key;
   }
   public void setNum(int num){
       this.num = num;
   }
   public void addNum(int num){
       this.num += num;
   }
   public int compareTo(SortedData<E> obj){
       if(obj != null){
           return this.getNum() - obj.getNum();
       }else{
           return 1;
       }
   }
}
