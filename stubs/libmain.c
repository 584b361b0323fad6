/* Oyun kodu yerine geçer: gerçek libmain.so (oyunun kendisi) bu projede yok.
   Derleme bunu gcc ile makine için target/native/libmain.so yapar. */
int ixribex_main(void) { return 0; }
